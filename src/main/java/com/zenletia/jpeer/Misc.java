/*
 * Gathers static helpers shared across the package: lazily created XML parser and transformers,
 * XSLT and identity transforms, document parsing, stream copying, and console or file logging. All
 * parse and transform calls synchronize on one shared lock, and the cached parser or transformer
 * is also locked while in use, so calls from different threads run one at a time. The logging
 * flags ALLOW_LOG, allowedOut and allowedErr decide whether trace, error and ErrorOutput print
 * anything.
 */
package com.zenletia.jpeer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class Misc {
	public static boolean ALLOW_LOG = true;

	public static boolean allowedOut = false; //set when System.out is redirected to a file; enables trace output

	public static boolean allowedErr = false; //set when System.err is redirected to a file; enables error output

	/**
	 * Each of these is created on first request and then reused. If creation fails they stay null,
	 * and the next request tries again.
	 */
	static DocumentBuilder documentBuilder;

	static Transformer transformer, transformer2;

	static StreamFactory streamFactory = null;

	/**
	 * A single shared monitor that serializes every parse and transform. Its value is never read.
	 */
	static Long lock = new Long(System.currentTimeMillis());

	/**
	 * These keep the streams that were current when the class loaded, so later setOutputFile or
	 * setErrorFile calls do not redirect them.
	 */
	public static ErrorOutput err = new ErrorOutput(System.err);

	public static ErrorOutput out = new ErrorOutput(System.out);

	public static void setConsole(String s) {
		console = s;
		// "debugall" turns logging on and "none" turns it off; any other value leaves ALLOW_LOG as
		// it was.
		if (s.equals("debugall"))
			ALLOW_LOG = true;
		if (s.equals("none"))
			ALLOW_LOG = false;
	}

	protected static String console;

	public static StreamFactory getStreamFactory() {
		if (streamFactory == null)
			streamFactory = new StreamFactory();
		return streamFactory;
	}

	public static Transformer getTransformer() {
		if (transformer == null) {
			try {
				transformer = TransformerFactory.newInstance().newTransformer();
			} catch (Exception e) {
				System.err.println("getTransformer: " + e.toString());
			}
		}
		return transformer;
	}

	/**
	 * Compiles the stylesheet anew on every call, with no caching, and returns null when
	 * compilation fails.
	 */
	public static Transformer getTransformer(Source s) {
		Transformer tr = null;
		try {
			Templates t = TransformerFactory.newInstance().newTemplates(s);
			tr = t.newTransformer();
		} catch (Exception e) {
			System.err.println("getTransformer/1: " + e.toString());
		}
		return tr;
	}

	public static Transformer getTransformer2(Source s) {
		Transformer tr = null;
		try {
			Templates t = TransformerFactory.newInstance().newTemplates(s);
			tr = t.newTransformer(); 
			tr.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		} catch (Exception e) {
			System.err.println("getTransformer/1: " + e.toString());
		}
		return tr;
	}

	/**
	 * Same as getTransformer, but its output leaves out the XML declaration.
	 */
	public static Transformer getTransformer2() {
		if (transformer2 == null) {
			try {
				transformer2 = TransformerFactory.newInstance().newTransformer();
				transformer2.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			} catch (Exception e) {
				System.err.println("getTransformer: " + e.toString());
			}
		}
		return transformer2;
	}

	public static DocumentBuilder getDocumentBuilder() {
		if (documentBuilder == null) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// keep external entities out of parsed documents
				try {
					// If the parser does not support these features, the exception is ignored and
					// the builder is still created.
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception e) {
				}
				factory.setExpandEntityReferences(false);
				documentBuilder = factory.newDocumentBuilder();
			} catch (Exception e) {
				System.err.println("getDocumentBuilder: " + e.toString());
			}
		}
		return documentBuilder;
	}

	public static boolean transform(Node source, Writer result, String styleSheet) {
		return transform(source, result, styleSheet, false);
	}

	public static boolean transform2(Node source, Writer result, String styleSheet) {
		return transform(source, result, styleSheet, true);
	}

	public static boolean transform(Node source, Writer result, String styleSheet, boolean second) {
		synchronized (lock) {
			// The stylesheet is read from a file path on every call. If it fails to compile, the
			// getter returns null, the call throws NullPointerException, and the catch turns that
			// into false.
			StreamSource ss = new StreamSource(new File(styleSheet));
			try {
				(second ? getTransformer2(ss) : getTransformer(ss)).transform(new DOMSource(source), new StreamResult(result));
			} catch (Exception e) {
				System.err.println("transform: " + e.toString());
				return false;
			}
			return true;
		}
	}

	public static boolean transform(Node source, OutputStream os) {
		synchronized (lock) {
			try {
				// The writer encodes UTF-8 over a buffered stream, and the inner transform's own
				// synchronized(lock) re-enters this same monitor.
				return transform(source, new OutputStreamWriter(new BufferedOutputStream(os), "UTF8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	public static boolean transform(Node source, Writer result) {
		synchronized (lock) {
			try {
				// With no stylesheet this produces an identity copy of the node. A null
				// transformer makes the synchronized block throw, which also ends in false.
				Transformer transformer = getTransformer();
				synchronized (transformer) {
					transformer.transform(new DOMSource(source), new StreamResult(result));
				}
			} catch (Exception e) {
				System.err.println("transform: " + e.toString());
				return false;
			}
			return true;
		}
	}

	public static boolean transform2(Node source, Writer result) {
		synchronized (lock) {
			try {
				Transformer transformer = getTransformer2();
				synchronized (transformer) {
					transformer.transform(new DOMSource(source), new StreamResult(result));
				}
			} catch (Exception e) {
				System.err.println("transform: " + e.toString());
				return false;
			}
			return true;
		}
	}

	public static boolean transform2(Node source, OutputStream result) {
		synchronized (lock) {
			try {
				Transformer transformer = getTransformer2();
				synchronized (transformer) {
					transformer.transform(new DOMSource(source), new StreamResult(new BufferedOutputStream(result)));
				}
			} catch (Exception e) {
				System.err.println("transform: " + e.toString());
				return false;
			}
			return true;
		}
	}

	public static Document newDocument() {
		return getDocumentBuilder().newDocument();
	}

	public static Document parseDocument(InputStream is) {
		try {
			return parseDocument(new InputStreamReader(new BufferedInputStream(is), "UTF8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Document parseDocument(Reader r) {
		synchronized (lock) {
			try {
				DocumentBuilder builder = getDocumentBuilder();
				synchronized (builder) {
					Document d = builder.parse(new InputSource(r));
					Element e = d.getDocumentElement();
					// A root element named JamCode wraps another document as text. Its first
					// child's value is turned into a stream and parsed again, and the nested call
					// can take the lock this thread already holds because Java monitors are
					// reentrant.
					if (e.getNodeName().equals("JamCode")) {
						String inner = e.getFirstChild().getNodeValue();
						InputStream is = Record.stringToStream(inner);
						d = parseDocument(new BufferedInputStream(is));
					}
					return d;
				}
			} catch (Exception e) {
				System.err.println("parseDocument: " + e.toString());
				return null;
			}
		}
	}

	/**
	 * Copies one byte at a time until readByte throws EOFException, then closes both streams, so
	 * the caller must not use either stream afterwards.
	 */
	public static void copyStream(InputStream is, OutputStream os)
			throws IOException {
		DataOutputStream dos = new DataOutputStream(os);
		DataInputStream dis = new DataInputStream(is);
		try {
			for (;;) {
				dos.writeByte(dis.readByte());
			}
		} catch (EOFException e) {
		}
		dos.close();
		dis.close();
	}

	public static void checkXmlPackages() {
		System.out.println("...");
	}
	public static String streamToString(InputStream is) throws IOException {
		return Record.streamToString(is);
	}

	public static InputStream stringToStream(String s) throws IOException {
		return Record.stringToStream(s);
	}

	/**
	 * Parses a fixed XML file and writes it, transformed by a fixed stylesheet, to standard
	 * output.
	 */
	public static void main(String[] args) throws IOException {
		InputStream s = new FileInputStream(
				"/home/jdoe/tmp/tmp3/basket.xml");
		Document d = parseDocument(s);
		transform(d, new OutputStreamWriter(System.out, "UTF8"), "/home/jdoe/tmp/tmp3/biblio2.xsl");
	}



	public static void trace(String message) {
		// Prints when logging is on globally or when standard output has been sent to a file.
		if (ALLOW_LOG || allowedOut) {
			System.out.println(message);
			System.out.flush();
		}

	}
	/**
	 * for error messages
	 */

	public static void error(String message) {
		// Prints when logging is on globally or when standard error has been sent to a file, and
		// flushes at once.
		if (ALLOW_LOG || allowedErr) {
			System.err.println(message);
			System.err.flush();
		}
	}



	public static void setOutputFile(String filename) {
		try {
			// Opens the file in append mode, so earlier contents are kept. If the file cannot be
			// opened, the stack trace is printed and neither the stream nor the flag changes.
			PrintStream out = new PrintStream(new java.io.FileOutputStream(filename, true));
			System.setOut(out);
			allowedOut = true;
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	public static void setErrorFile(String filename) {
		try {
			PrintStream err = new PrintStream(new java.io.FileOutputStream(filename, true));
			System.setErr(err);
			allowedErr = true;
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	/**
	 * for messages which cause fatal error
	 */
	public static void fatalError(String message) {
		Misc.error(message);
		// Exits the JVM with status 1 even when the message itself was not printed because logging
		// was off.
		System.exit(1);
	}

	public static class ErrorOutput {
		public PrintStream err;
		public ErrorOutput(PrintStream err) {
			this.err = err;
		}
		public void println(String msg) {
			// Unlike trace and error, this checks only ALLOW_LOG, so a redirect to a file alone
			// does not enable it.
			if (ALLOW_LOG && err != null) {
				err.println(msg);
			}
		}
	}
}
