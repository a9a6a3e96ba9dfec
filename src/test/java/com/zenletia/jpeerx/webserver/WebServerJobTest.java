/*
 * Starts a WebServer thread once per class over a TestTransceiver logged on to a fresh data
 * directory that holds one space and one tool. Each test opens a socket and sends one line of the
 * form space/tool/component, optionally followed by ?field=value pairs joined with &. It then
 * parses the reply as XML: a Records element for an engine, the TABLE for a layout, or an Error
 * element. The tests share the running server, its two records, the static port and the glue's
 * call counter.
 */
package com.zenletia.jpeerx.webserver;

import static com.zenletia.jpeer.TestTransceiver.write;
import static org.junit.Assert.assertEquals;

import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.TestTransceiver;
import com.zenletia.jpeerx.WebServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The web server on 127.0.0.1, behind the login check through a TestTransceiver, serving a space
 * "Web space" whose tool web.Tool has an engine "Data", a layout "Form", an Edit and a glue.
 */
public class WebServerJobTest {
	/**
	 * This is set in startServer before any test runs and is read by connect for every request.
	 */
	static int port;

	/** The glue of web.Tool; counts the calls the server makes. */
	public static class Glue extends Dispatch {
		/**
		 * This is static because the tool template names the glue by class, not by instance, so
		 * the test reads the count through the class.
		 */
		static int uiPropertiesCalls;

		public void onSetUIProperties() {
			uiPropertiesCalls++;
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		File dir = TestTransceiver.newDataDir();
		// The space file lists member 1.0 and the single tool web.Tool.
		write(new File(dir, "Web.jts"), "<Space Name=\"Web space\" FileName=\"Web\"><Info Title=\"Web\">Web</Info>"
				+ "<Members><Member ID=\"1.0\" FullName=\"Jana Novak\"/></Members>"
				+ "<Tools><Tool Name=\"web.Tool\"/></Tools></Space>");
		// The template declares the glue by class name, the engine Data, the Edit NameEdit and the
		// default layout Form with a one-cell table.
		write(new File(dir, "Web.jtp"), "<Tool Name=\"web.Tool\" ListName=\"Web\"><ToolTemplate><ComponentGroup>"
				+ "<Component Name=\"Glue\" Type=\"ScriptHost\"><PropertyList><Property Name=\"Class\" Value=\""
				+ Glue.class.getName() + "\"/></PropertyList></Component>"
				+ "<Component Name=\"Data\" Type=\"RecordSetEngine\"/>"
				+ "<Component Name=\"NameEdit\" Type=\"Edit\"/>"
				+ "<Component Name=\"Form\" Type=\"Layout\" Default=\"1\"><PropertyList><Property Name=\"Layout\">"
				+ "<PropertyValue><TABLE><TR><TD>NameEdit</TD></TR></TABLE></PropertyValue></Property></PropertyList></Component>"
				+ "</ComponentGroup></ToolTemplate></Tool>");
		TestTransceiver transceiver = TestTransceiver.logOn(dir, "1", "jana", "Jana Novak", 0);

		// The records are added before the server starts, so every test sees exactly Karel/Praha
		// and Eva/Brno.
		RecordSetEngine data = (RecordSetEngine) transceiver.getTelespace("Web space").getToolContainer()
				.openTool("web.Tool").getComponentContainer().openComponentByName("Data");
		add(data, "Karel", "Praha");
		add(data, "Eva", "Brno");

		// Binding to port 0 picks a free local port, which is closed again so the WebServer can
		// bind to it.
		ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		port = free.getLocalPort();
		free.close();
		Thread thread = new Thread(new WebServer(port, transceiver));
		// As a daemon, the server thread does not keep the JVM alive after the tests finish.
		thread.setDaemon(true);
		thread.start();
	}

	@Test
	public void servesTheRecordsOfAToolsEngine() throws Exception {
		Element records = parse(ask("Web space/web.Tool/Data"));
		assertEquals("Records", records.getTagName());
		assertEquals("Data", records.getAttribute("EngineName"));
		assertEquals(2, records.getElementsByTagName("Record").getLength());
		ask("Web space/web.Tool/Data");
		// The second request for the same engine still leaves the count at one.
		assertEquals(1, Glue.uiPropertiesCalls);
	}

	@Test
	public void parametersKeepTheRecordsWhoseFieldsMatch() throws Exception {
		NodeList records = parse(ask("Web space/web.Tool/Data?City=Brno")).getElementsByTagName("Record");
		assertEquals(1, records.getLength());
		assertEquals("Eva", field((Element) records.item(0), "Name"));
		// Brno alone keeps Eva, but Brno with Karel keeps none, so all parameters must match.
		assertEquals(0, parse(ask("Web space/web.Tool/Data?City=Brno&Name=Karel")).getElementsByTagName("Record").getLength());
	}

	@Test
	public void servesALayoutsTable() throws Exception {
		Element table = parse(ask("Web space/web.Tool/Form"));
		assertEquals("TABLE", table.getTagName());
		assertEquals("NameEdit", table.getElementsByTagName("TD").item(0).getTextContent());
	}

	@Test
	public void answersWhatItCannotServeWithAnError() throws Exception {
		// WebServerTest's exchange: one line, the first reply line back
		assertEquals("Telespace does not exist", error(ask("Ahoj")));
		assertEquals("Tool does not exist", error(ask("Web space/no.Tool/Data")));
		assertEquals("Component does not exist", error(ask("Web space/web.Tool/Nothing")));
		// NameEdit exists, but an Edit is not a kind of component the server can serve.
		assertEquals("Unknown component", error(ask("Web space/web.Tool/NameEdit")));
		// a client that sends no line gets an error too, and the server goes on
		Socket s = connect();
		// Ending output without sending a line gets the same answer as an unknown space.
		s.shutdownOutput();
		assertEquals("Telespace does not exist", error(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine()));
		s.close();
		// This request proves the server keeps serving after the empty request.
		assertEquals("Records", parse(ask("Web space/web.Tool/Data")).getTagName());
		// a client that resets its connection ends that connection alone
		s = connect();
		// SO_LINGER with a zero timeout makes close send a reset instead of an orderly shutdown.
		s.setSoLinger(true, 0);
		s.close();
		assertEquals("Records", parse(ask("Web space/web.Tool/Data")).getTagName());
	}

	static void add(RecordSetEngine engine, String name, String city) {
		Record r = new Record();
		r.setFieldAsString("Name", name);
		r.setFieldAsString("City", city);
		engine.addRecord(r, false);
	}

	static Socket connect() throws Exception {
		// Only a refused connection is retried, up to 51 attempts 100 ms apart, because the server
		// thread may not be listening yet. The failed socket is closed each time, and the 51st
		// refusal is rethrown.
		for (int i = 0;; i++) {
			Socket s = new Socket();
			try {
				s.connect(new InetSocketAddress("127.0.0.1", port), 2000);
				// The read timeout makes a server that never replies fail the test instead of
				// blocking it.
				s.setSoTimeout(10000);
				return s;
			} catch (ConnectException e) {
				s.close();
				if (i == 50) throw e;
				Thread.sleep(100);
			}
		}
	}

	/** Sends one header line and reads the reply to its end. */
	static String ask(String line) throws Exception {
		Socket s = connect();
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(s.getOutputStream()));
		pw.println(line);
		pw.flush();
		BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream()));
		StringBuffer reply = new StringBuffer();
		// This reads until the server closes the connection, adding '\n' after each line.
		for (String l; (l = br.readLine()) != null;) reply.append(l).append('\n');
		s.close();
		return reply.toString();
	}

	static Element parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	/**
	 * Asserts that the root is Error and returns its text.
	 */
	static String error(String xml) throws Exception {
		Element e = parse(xml);
		assertEquals("Error", e.getTagName());
		return e.getTextContent();
	}

	/**
	 * Returns the text of the first Field whose Name attribute matches, or null if none does.
	 */
	static String field(Element record, String name) {
		NodeList fields = record.getElementsByTagName("Field");
		for (int i = 0; i < fields.getLength(); i++)
			if (((Element) fields.item(i)).getAttribute("Name").equals(name)) return fields.item(i).getTextContent();
		return null;
	}
}
