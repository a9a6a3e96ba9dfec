package com.zenletia.relay;

import static com.zenletia.jpeer.TestTransceiver.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenletia.helper.XMLStream;
import com.zenletia.jamx.CommServices;
import com.zenletia.jpeer.Misc;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Static;
import com.zenletia.jpeer.TestTransceiver;
import com.zenletia.jpeer.Transaction;
import com.zenletia.jpeer.Transceiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The relay (Server, in a child JVM on 127.0.0.1 with a new Derby database) between two peers
 * whose CommServices talk to it: peer A ("1") in this JVM, peer B ("2") in a child JVM. Both are
 * members of the space "Team", so a change A makes there with sync on goes to B.
 */
public class RelayTest {
	static File relayDir;
	static Process relay;
	static int port;

	@BeforeClass
	public static void startRelay() throws Exception {
		relayDir = Files.createTempDirectory("relay").toFile();
		startRelay(new File(relayDir, "relaydb"));
	}

	static void startRelay(File db) throws Exception {
		ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		port = free.getLocalPort();
		free.close();
		relay = java(relayDir, "relay.txt", Server.class.getName(), String.valueOf(port), db.getAbsolutePath());
	}

	@AfterClass
	public static void stopRelay() throws Exception {
		relay.destroy();
		relay.waitFor(10, TimeUnit.SECONDS);
	}

	@Test
	public void aChangeOfOnePeerReachesTheOtherThroughTheRelay() throws Exception {
		assertEquals(0, pending("2.0"));
		TestTransceiver a = TestTransceiver.logOn(peerData("team.Drafts", "team.Notes"), "1", "jana", "Jana Novak", 0);
		// B has no tool team.Drafts: it skips these deltas and still reads the next ones
		add(engine(a, "team.Drafts", "Drafts"), "<b>Entwurf</b> EF");
		RecordSetEngine notes = engine(a, "team.Notes", "Notes");
		Double id = add(notes, "first");
		Transaction t = notes.openTransaction(true);
		Record r = notes.openRecord(id);
		r.setFieldAsString("Text", "second");
		notes.replaceRecord(id, r);
		t.commit();
		int count = countDeltas();
		assertTrue(count > 0);

		a.getTelespace("Start space").show(false);
		TestTransceiver.writeConfig(port);
		a.startCommunication();
		for (int i = 0; i < 300 && countDeltas() > 0; i++) Thread.sleep(100);
		assertEquals("the relay accepted every delta", 0, countDeltas());
		Static deltasStatic = (Static) a.getTelespace("Start space").getToolContainer().openTool("jpeer.StartTool")
				.getComponentContainer().openComponentByName("DeltasStatic");
		assertEquals("Deltas to send: " + count, deltasStatic.getText());
		assertEquals(count, pending("2.0"));

		File bDir = Files.createTempDirectory("peerb").toFile();
		Process b = java(bDir, "b.txt", RelayTest.class.getName(), String.valueOf(port));
		assertTrue(b.waitFor(60, TimeUnit.SECONDS));
		assertEquals(new String(Files.readAllBytes(new File(bDir, "b.txt").toPath()), "UTF-8"), 0, b.exitValue());

		// a third round: the relay has nothing more for B
		assertEquals(0, pending("2.0"));
	}

	/**
	 * Peer B: logs on as "2", starts communication as the Start tool does and synchronises at once,
	 * as its Synchronize button does; exits 0 when its engine holds A's change.
	 */
	public static void main(String[] args) throws Exception {
		TestTransceiver b = TestTransceiver.logOn(peerData("team.Notes"), "2", "petr", "Petr Dvorak", 0);
		RecordSetEngine notes = engine(b, "team.Notes", "Notes");
		TestTransceiver.writeConfig(Integer.parseInt(args[0]));
		b.startCommunication();
		CommServices.synchronizeData(b);
		String text = notes.getNumRecords() == 1 ? notes.openRecordEnum().openNext().openFieldAsString("Text") : null;
		System.out.println("B: " + notes.getNumRecords() + " record(s), Text " + text);
		System.exit("second".equals(text) ? 0 : 1);
	}

	@Test
	public void storesADeltaOnceAndForgetsItOnceAccepted() throws Exception {
		Session s = new Session();
		String header = "<?xml version=\"1.0\"?><Header Field=\"f\" Record=\"1.5\" Engine=\"e\" Tool=\"t\" Telespace=\"s\""
				+ " UniqueID=\"1:1\" Type=\"2\"><Receivers><Member ID=\"7.0\"/><Member ID=\"8.0\"/></Receivers></Header>";
		assertEquals("Accepted", s.send(header + "<a>EEF</a>EF"));
		// posted again (its Accepted got lost): not stored a second time
		assertEquals("Ambigue", s.send(header + "<a>EEF</a>EF"));
		assertEquals(0, s.footer("6.0"));
		s.close();

		s = new Session();
		assertEquals(1, s.footer("7.0"));
		Element h = s.header();
		assertEquals("1.5", h.getAttribute("Record"));
		assertEquals("<a>EF</a>", s.raw(Integer.parseInt(h.getAttribute("Size"))));
		s.accept();
		s.end();
		assertEquals(0, pending("7.0"));
		// 7.0's accept leaves the delta waiting for 8.0
		assertEquals(1, pending("8.0"));
	}

	@Test
	public void aDatabaseThatCannotBeOpenedLeavesNoConnectionTaken() throws Exception {
		Server.connPath = new File(relayDir, "missing").getAbsolutePath();
		ServerSocket listener = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		for (int i = 0; i <= Server.MAX_CONNECTIONS; i++) {
			Socket client = new Socket("127.0.0.1", listener.getLocalPort());
			client.getOutputStream().write("<SyncRequest/>\n".getBytes("UTF8"));
			Socket socket = listener.accept();
			Server.processRequest(socket);
			assertEquals("<Ready/>", new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF8")).readLine());
			client.close();
			socket.close();
		}
		listener.close();
	}

	static int countDeltas() throws Exception {
		ResultSet rs = RecordSetEngine.getCommonConnection().createStatement().executeQuery("SELECT COUNT(*) FROM deltas");
		rs.next();
		return rs.getInt(1);
	}

	/** The number of deltas the relay holds for a member; the member does not accept them. */
	static int pending(String member) throws Exception {
		Session s = new Session();
		int n = s.footer(member);
		s.close();
		return n;
	}

	/** One connection to the relay, speaking its protocol as CommServices does. */
	static class Session {
		Socket socket;
		PrintWriter out;
		BufferedReader in;
		XMLStream xml;

		Session() throws Exception {
			for (int i = 0; socket == null; i++) {
				try {
					socket = new Socket("127.0.0.1", port);
				} catch (java.net.ConnectException e) {
					if (i == 200) throw e;
					Thread.sleep(100);
				}
			}
			socket.setSoTimeout(20000);
			out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF8"));
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF8"));
			out.println("<SyncRequest/>");
			out.flush();
			assertEquals("<Ready/>", in.readLine());
		}

		String send(String text) throws Exception {
			out.print(text);
			out.flush();
			return in.readLine();
		}

		int footer(String member) throws Exception {
			int n = Integer.parseInt(send("<?xml version=\"1.0\"?><Footer SenderID=\"" + member + "\"/>"));
			xml = XMLStream.newInstance(in);
			return n;
		}

		Element header() {
			Element h = Misc.parseDocument(xml).getDocumentElement();
			xml.resurrect();
			return h;
		}

		String raw(int size) throws Exception {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < size; i++) sb.append((char) xml.read());
			return sb.toString();
		}

		void accept() {
			out.print("<?xml version=\"1.0\"?><Accepted/>");
			out.flush();
		}

		/** Waits for the relay to end the session. */
		void end() throws Exception {
			while (in.read() != -1);
			close();
		}

		void close() throws Exception {
			socket.close();
		}
	}

	/**
	 * A copy of data/ for one peer: "Start space" (with a Start tool holding just DeltasStatic) and
	 * "Team", both with members 1 and 2; Team holds the given tools, each with an engine named
	 * after the part of its name behind the dot.
	 */
	static File peerData(String... tools) throws Exception {
		File dir = TestTransceiver.newDataDir();
		String members = "<Members><Member ID=\"1.0\" FullName=\"Jana Novak\"/><Member ID=\"2.0\" FullName=\"Petr Dvorak\"/></Members>";
		write(new File(dir, "telespaces.jpd"), "<Documents><Document Name=\"Telespaces\">"
				+ "<Space Name=\"Start space\" FileName=\"Start space\"><Info Title=\"Start space\">Start</Info>" + members
				+ "<Tools><Tool Name=\"jpeer.StartTool\"/></Tools></Space></Document></Documents>");
		write(new File(dir, "templates.jpd"), "<Documents>"
				+ "<Document Name=\"jpeer.StartTool\"><ToolTemplate><ComponentGroup>"
				+ "<Component Name=\"DeltasStatic\" Type=\"Static\"><PropertyList>"
				+ "<Property Name=\"Label\" Value=\"Deltas to send: ?\"/></PropertyList></Component>"
				+ "<Component Name=\"Layout\" Type=\"Layout\" Default=\"1\"><PropertyList><Property Name=\"Layout\">"
				+ "<PropertyValue><TABLE><TR><TD>DeltasStatic</TD></TR></TABLE></PropertyValue></Property></PropertyList></Component>"
				+ "</ComponentGroup></ToolTemplate></Document></Documents>");
		StringBuffer list = new StringBuffer();
		for (int i = 0; i < tools.length; i++) {
			list.append("<Tool Name=\"").append(tools[i]).append("\"/>");
			write(new File(dir, tools[i] + ".jtp"), "<Tool Name=\"" + tools[i] + "\" ListName=\"" + tools[i]
					+ "\"><ToolTemplate><ComponentGroup><Component Name=\"" + tools[i].substring(tools[i].indexOf('.') + 1)
					+ "\" Type=\"RecordSetEngine\"/></ComponentGroup></ToolTemplate></Tool>");
		}
		write(new File(dir, "Team.jts"), "<Space Name=\"Team\" FileName=\"Team\"><Info Title=\"Team\">Team</Info>"
				+ members + "<Tools>" + list + "</Tools></Space>");
		return dir;
	}

	static RecordSetEngine engine(Transceiver t, String tool, String name) {
		return (RecordSetEngine) t.getTelespace("Team").getToolContainer().openTool(tool).getComponentContainer()
				.openComponentByName(name);
	}

	/** Adds a record with sync on, as a tool does, and returns its ID. */
	static Double add(RecordSetEngine engine, String text) {
		Transaction t = engine.openTransaction(true);
		Record r = new Record();
		r.setFieldAsString("Text", text);
		engine.addRecord(r);
		t.commit();
		return r.getRecordID();
	}

	static Process java(File dir, String log, String... args) throws Exception {
		String[] cmd = new String[args.length + 4];
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = "-Dbasedir=" + System.getProperty("basedir", new File(".").getAbsolutePath());
		System.arraycopy(args, 0, cmd, 4, args.length);
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, log)).start();
	}
}
