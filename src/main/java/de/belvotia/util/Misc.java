package de.belvotia.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 This class contains miscellaneous functionality.
*/
public abstract class Misc {
	/**
	 * Built on first use and reused for later calls.
	 */
	static DocumentBuilder documentBuilder;
	static Transformer transformer;
	static Transformer transformer2;
	/**
	 * Used only as a monitor. Transform and parse calls hold it, so the shared builder and
	 * transformers serve one thread at a time.
	 */
	static Long lock = new Long(System.currentTimeMillis());

	/**
	 * Identity transformer that serialises the tree unchanged. It is created once and stays null
	 * after a printed failure.
	 */
	public static Transformer getTransformer() {
		if(transformer==null) {
			try {
				transformer = TransformerFactory.newInstance().newTransformer();
			} catch(Exception e) {
				System.err.println("getTransformer: " + e.toString());
			}
		}
		return transformer;
	}

	/** creates a transformer from a data source. */

	public static Transformer getTransformer(Source source) {
		Templates templates;
		Transformer transformer = null;
		
		try {
			templates = TransformerFactory.newInstance().newTemplates(source);
			transformer = templates.newTransformer();
		} catch(Exception e) {
			System.err.println("getTransformer/1: " + e.toString());
		}
		return transformer;
	}

	/** creates a transformer from a data source that omits the XML declaration. */

	public static Transformer getTransformer2(Source source) {
		Templates templates;
		Transformer transformer = null;

		
		try {
			templates = TransformerFactory.newInstance().newTemplates(source);
			transformer = templates.newTransformer();
			transformer.setOutputProperty("omit-xml-declaration", "yes");
		} catch(Exception e) {
			System.err.println("getTransformer/1: " + e.toString());
		}
		return transformer;
	}

	/**
	 * Shared identity transformer that writes no XML declaration.
	 */
	public static Transformer getTransformer2() {
		if(transformer2==null) {
			try {
				transformer2 = TransformerFactory.newInstance().newTransformer();
				transformer2.setOutputProperty("omit-xml-declaration", "yes");
			} catch(Exception e) {
				System.err.println("getTransformer: " + e.toString());
			}
		}
		return transformer2;
	}

	/** returns the shared document builder, creating it on first use. */
	
	public static DocumentBuilder getDocumentBuilder() {
		if(documentBuilder==null) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// keep external entities and DTDs out of parsed documents
				try {
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				} catch(ParserConfigurationException e) {
					// the parser does not support these features
				}
				// Only the first successfully created builder is kept. The method returns null if
				// creation fails.
				documentBuilder = factory.newDocumentBuilder();
			} catch(Exception e) {
				System.err.println("getDocumentBuilder: " + e.toString());
			}
		}
		return documentBuilder;
	}

	/** Transforms the specified DOM tree to the given writer using the XSLT stylesheet
	 whose path name is given. */
	
	public static boolean transform(Node docTree, Writer outputWriter, String xslPath) {
		return transform(docTree, outputWriter, xslPath, false);
	}

	/** can be used in place of the method with the same name except that the string representation
	 of this tree does not start with <?xml ...>. it is conventient for intermediate translations */
	
	public static boolean transform2(Node docTree, Writer outputWriter, String xslPath) {
		return transform(docTree, outputWriter, xslPath, true);
	}

	/** Transforms the specified DOM tree to the given writer using the XSLT stylesheet
	 whose path name is given. */

	public static boolean transform(Node docTree, Writer outputWriter, String xslPath, boolean omitDeclaration) {
		StreamSource xslStream;
		boolean b = false;
		
		synchronized(lock) {
				xslStream = new StreamSource(new File(xslPath));

			try {
				Transformer transformer = omitDeclaration?getTransformer2(xslStream):getTransformer(xslStream);
				
				transformer.transform(new DOMSource(docTree), new StreamResult(outputWriter));
				b = true;
			} catch(Exception e) {
				System.err.println("transform: " + e.toString());
			}
		}
		return b;
	}

	/** Transforms the specified DOM tree to the given output stream with UTF8 as
	 character set. */
	
	public static boolean transform(Node docTree, OutputStream outputStream) {
		// Characters are encoded as UTF-8. Taking lock again in the nested call is allowed because
		// Java monitors are reentrant.
		synchronized(lock) {
			try {
				return transform(docTree, new OutputStreamWriter(outputStream, "UTF8"));
			} catch(UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return false;
		}
	}


	/** transforms the given DOM tree to the specified writer */

	public static boolean transform(Node docTree, Writer outputWriter) {
		// Also locks the shared transformer, so a caller that uses getTransformer() directly with
		// the same lock cannot interleave.
		synchronized(lock) {
			try {
				Transformer transformer = getTransformer();
				synchronized(transformer) {
					transformer.transform(new DOMSource(docTree), new StreamResult(outputWriter));
				}
				return true;
			} catch(Exception e) {
				System.err.println("transform: " + e.toString());
			}
			return false;
		}
	}

	/** can be used in place of the method with the same name except that the string representation
	 of this tree does not start with <?xml ...>. it is conventient for intermediate translations */
	
	public static boolean transform2(Node docTree, Writer outputWriter) {
		synchronized(lock) {
			try {
				Transformer transformer = getTransformer2();
				synchronized(transformer) {
					transformer.transform(new DOMSource(docTree), new StreamResult(outputWriter));
				}
				return true;
			} catch(Exception e) {
				System.err.println("transform: " + e.toString());
			}
			return false;
		}
	}

	/** can be used in place of the method with the same name except that the string representation
	 of this tree does not start with <?xml ...>. it is conventient for intermediate translations */
	
	public static boolean transform2(Node docTree, OutputStream outputStream) {
		synchronized(lock) {
			try {
				Transformer transformer = getTransformer2();
				synchronized(transformer) {
					// Writes bytes directly, so the transformer chooses the output encoding.
					transformer.transform(new DOMSource(docTree), new StreamResult(outputStream));
				}
				return true;
			} catch(Exception e) {
				System.err.println("transform: " + e.toString());
			}
			return false;
		}
	}
	

	/** creates a fresh document */
	
	public static Document newDocument() {
		// Throws NullPointerException if no builder could be created.
		return getDocumentBuilder().newDocument();
	}

	/** Creates a parse tree from the given input stream. The input stream must be
	 formatted in UTF8. */
	
	public static Document parseDocument(InputStream inputStream) {
		try {
			return parseDocument(new InputStreamReader(inputStream, "UTF8"));
		} catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/** Creates a parse tree from the given reader. */
	
	public static Document parseDocument(Reader inputReader) {
		synchronized(lock) {
			try {
				DocumentBuilder builder = getDocumentBuilder();
				Document doc;
				synchronized(builder) {
					// The reader has already fixed the character decoding, so an encoding in the
					// XML declaration does not change it.
					doc = builder.parse(new InputSource(inputReader));
				}
				return doc;
			} catch(Exception e) {
				System.err.println("parseDocument: " + e.toString());
			}
			return null;
		}
	}

	/**
	 * Copies byte by byte until EOFException, then closes both streams, including the caller's.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException {
		DataOutputStream out = new DataOutputStream(output);
		DataInputStream in= new DataInputStream(input);
		
		try {
			while(true) {
				out.writeByte(in.readByte());
			}
		} catch(EOFException e) {
			out.close();
			in.close();
			return;
		}
	}

	/** for debugging */
	public static void trace(String s) {
		System.out.println(s);
	}

	
}
