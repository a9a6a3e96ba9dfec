/*
 * Drives one peer, member 1.0 in TestPeer.MEMBERS, through received deltas and a space invitation,
 * all three tests sharing the peer in t that is started once for the class. A local server socket,
 * opened before the peer starts, takes the peer's PostDeltas requests on its sync port and answers
 * each with the XML in reply, which a test sets and serve clears once sent. The first test calls
 * processDelta directly. The second sets reply and waits for the peer's timed transfer to fetch
 * it. The third hands processGeneralDelta an invitation and reads the space file that results.
 */
package com.zenletia.jpeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenletia.helper.Encoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A received delta edits the engine it names, as Delta.getXMLElement writes it: ChangeType 0 adds, 2 replaces, 1 removes;
 * deltas as the sync server hands them over (path A, from a stand-in server that answers as the test sets); an invitation.
 */
public class ProcessDeltaTest {
	static Transceiver t;
	/** The sync server's answer to the next PostDeltas, then null (answered with no deltas). */
	static volatile String reply;

	/**
	 * Builds a delta from member 2.0 for record 5.0 of Shared/test.Notes/Data; a removal
	 * (ChangeType 1) carries an empty Temp element instead of a Record, so text is ignored there,
	 * while delta("1.0", 2, "b") holds Text b.
	 */
	static String delta(String receiver, int changeType, String text) {
		return "<Delta SenderID=\"2.0\" ReceiverID=\"" + receiver + "\" Telespace=\"Shared\" Tool=\"test.Notes\" Component=\"Data\" ChangeType=\""
				+ changeType + "\" Record=\"5.0\">" + (changeType == 1 ? "<Temp/>" : "<Record ID=\"5.0\"><Field Name=\"Text\">" + text + "</Field></Record>") + "</Delta>";
	}

	@BeforeClass
	public static void startPeerAndItsSyncServer() throws Exception {
		// Port 0 lets the system pick a free port, whose number becomes the peer's sync port, so
		// the socket is bound before the peer starts.
		final ServerSocket server = new ServerSocket(0);
		Thread accept = new Thread() {
			public void run() {
				try {
					while (true) {
						// Each connection gets its own thread because serve reads one connection
						// until it closes; the accept loop ends only when accept throws.
						final Socket s = server.accept();
						new Thread() {
							public void run() {
								serve(s);
							}
						}.start();
					}
				} catch (IOException e) {
				}
			}
		};
		// Daemon, so the endless accept loop does not keep the JVM alive after the tests.
		accept.setDaemon(true);
		accept.start();
		t = TestPeer.start(0, server.getLocalPort(), "");
	}

	/** Answers each PostDeltas of DeltaTransfer on the connection with reply. */
	static void serve(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF8"));
			Writer out = new OutputStreamWriter(s.getOutputStream(), "UTF8");
			for (String l; (l = in.readLine()) != null;) {
				// Any line other than PostDeltas is passed over, so reading falls back into step
				// at the next request name.
				if (!l.equals("PostDeltas")) continue;
				in.readLine(); // 0
				in.readLine(); // the member's ID
				int length = Integer.parseInt(in.readLine());
				// skip counts decoded characters, not bytes: a length of 40 drops 41, the blank
				// line's newline plus 40 request characters.
				if (length > 0) in.skip(length + 1); // the blank line and the request
				String body = Encoder.encode(reply == null ? "<DeltasAccepted/>" : reply);
				// Cleared before answering, so a reply serves one post only and a test can poll
				// reply to see it was taken.
				reply = null;
				// The length adds one for the trailing newline and is counted in characters of the
				// encoded body.
				out.write("HTTP/1.0 200 OK\nContent-Length: " + (body.length() + 1) + "\n\n" + body + "\n");
				out.flush();
			}
		} catch (IOException e) {
		}
	}

	@Test
	public void aDeltaAddsReplacesAndRemovesTheRecordItNamesForItsReceiverOnly() throws Exception {
		RecordSetEngine e = TestPeer.notes(t);
		Double id = new Double(5);

		// Receiver 3.0 is not this peer, so the delta is refused and record 5.0 stays absent.
		assertFalse(t.processDelta(delta("3.0", 0, "a")));
		assertFalse(e.hasRecord(id));
		assertTrue(t.processDelta(delta("1.0", 0, "a")));
		assertEquals("a", e.openRecord(id).openFieldAsString("Text"));
		assertTrue(t.processDelta(delta("1.0", 2, "b")));
		assertEquals("b", e.openRecord(id).openFieldAsString("Text"));
		// The removal's Temp body names no fields; the Record attribute alone picks record 5.0.
		assertTrue(t.processDelta(delta("1.0", 1, null)));
		assertFalse(e.hasRecord(id));
	}

	@Test
	public void aReplyWithAnEnvelopeMissingItsHostAddressAppliesAndConfirmsNoneOfItsDeltas() throws Exception {
		String envelope = "<Envelope><DocumentUniqueID>1</DocumentUniqueID><HostAddress>127.0.0.1</HostAddress><TimeStamp>1</TimeStamp>"
				+ delta("1.0", 0, "a").replace("5.0", "6.0") + "</Envelope>";
		// The second envelope lacks HostAddress and names record 7.0; the test expects this flaw
		// to keep record 6.0 of the well-formed envelope out as well.
		reply = "<DeltasAccepted>" + envelope + envelope.replace("<HostAddress>127.0.0.1</HostAddress>", "").replace("6.0", "7.0")
				+ "</DeltasAccepted>";
		// the transfer timer runs every 5 seconds
		for (int i = 0; i < 200 && (reply != null || CommunicationsServices.progress); i++) Thread.sleep(100);
		// reply turns null only after serve has answered a post, within the 20 seconds (200 waits
		// of 100 ms) allowed.
		assertNull(reply);
		assertFalse(TestPeer.notes(t).hasRecord(new Double(6)));
		assertNull(CommunicationsServices.acceptedDeltas);
	}

	@Test
	public void anAcceptedInvitationListsTheInviterAmongTheSpacesMembers() throws Exception {
		Dialogs.start(JOptionPane.YES_OPTION);
		t.processGeneralDelta(XMLDocument.createElementFromReader(new StringReader("<SpaceInvitation Telespace=\"Crew\" FullName=\"petr\" ID=\"2.0\" CC=\""
				+ Password.etps("Crew", "petr") + "\"/>")));
		Element space = Misc.parseDocument(new FileInputStream(new File(StorageManager.getDataPath(), "Crew$Jana Novak.jts"))).getDocumentElement();
		List ids = new ArrayList();
		// IDs are gathered in document order; the cast requires Members to hold only elements.
		for (Node n = space.getElementsByTagName("Members").item(0).getFirstChild(); n != null; n = n.getNextSibling())
			ids.add(((Element) n).getAttribute("ID"));
		List expected = new ArrayList();
		expected.add("1.0");
		expected.add("2.0");
		// This peer (1.0) comes first, then the inviter from the invitation's ID attribute (2.0).
		assertEquals(expected, ids);
	}
}
