package com.zenletia.jamx.glue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.TestPeer;
import com.zenletia.jpeer.TestTransceiver;
import com.zenletia.jpeer.Transceiver;
import com.zenletia.jpeerx.BOTHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sync server on 127.0.0.1 with its shipped data (data-sync/), logged on behind the check: this
 * JVM is the server, the two peers run in child JVMs.
 */
public class SyncServerTest {
	static File dir;
	static Transceiver server;

	/** BOTHelper's transceiver map, where the server finds the Transceiver it logs on with. */
	static class Hand extends BOTHelper {
		static void over(Transceiver t) { transceivers.put(null, t); }
	}

	@BeforeClass
	public static void logOnServer() throws Exception {
		dir = TestTransceiver.newDataDir(new File(System.getProperty("basedir", "."), "data-sync"));
		Hand.over(server = TestTransceiver.logOn(dir, "1000", "sserver", "Sync Server", 0));
	}

	/** The server's "Deltas" engine (tool jam.SyncServer in space SyncServer). */
	static RecordSetEngine deltas() {
		return (RecordSetEngine) server.getTelespace("SyncServer").getToolContainer().openTool("jam.SyncServer").getComponentContainer().openComponentByName("Deltas");
	}

	/** Runs SyncServer.main as a server process would, and returns its port once it answers (the pooled one: once started). */
	static int startServer(final String mode) throws Exception {
		final int port = TestPeer.freePort();
		Thread t = new Thread(new Runnable() {
			public void run() {
				try { SyncServer.main(new String[] { dir.getPath() + "/", "" + port, mode }); } catch (Exception e) { e.printStackTrace(); }
			}
		});
		t.setDaemon(true);
		t.start();
		if (mode.equals("eternal")) {
			t.join(10000);
			return port;
		}
		for (int i = 0; i < 100; i++) {
			try { request(port, "ConfirmDeltas\n0\n0\n", "TAF"); return port; } catch (java.io.IOException e) { Thread.sleep(100); }
		}
		throw new AssertionError("server not listening");
	}

	/**
	 * Peer A (member 1) adds a record in the space Shared; it reaches peer B's engine, and the
	 * server keeps no delta once B has taken it. "[" travels escaped (Encoder), so it shows decoding.
	 */
	static void assertDeltaCarried(String serverMode, String peerMode) throws Exception {
		int port = startServer(serverMode);
		TestPeer.Child b = new TestPeer.Child("1", "" + port, peerMode);
		TestPeer.Child a = new TestPeer.Child("0", "" + port, peerMode, "Ahoj [1]");
		try {
			assertEquals("GOT Ahoj [1]", b.await("GOT", 45));
			for (int i = 0; i < 100 && deltas().getNumRecords() > 0; i++) Thread.sleep(100);
			assertEquals(0, deltas().getNumRecords());
		} finally {
			a.stop();
			b.stop();
		}
	}

	@Test
	public void aRecordAddedByOnePeerReachesTheOtherThroughTheServer() throws Exception {
		assertDeltaCarried("", "");
	}

	/** A delta waiting in the server's engine for receiverID, as PostDeltas stores it. */
	static Double waiting(String receiverID, long timeStamp) {
		Record r = new Record();
		r.setFieldAsString("ReceiverID", receiverID);
		r.setFieldAsString("TimeStamp", "" + timeStamp);
		r.setFieldAsString("Delta", "<Delta ReceiverID=\"" + receiverID + "\"/>");
		deltas().addRecord(r, false);
		return r.getRecordID();
	}

	/** Sends one request of DeltaTransfer's protocol and returns the reply body. */
	static String request(int port, String header, String body) throws Exception {
		Socket s = new Socket("127.0.0.1", port);
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF8"), true);
		BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF8"));
		pw.print(header + (body == null ? "0\n" : body.length() + "\n\n" + body + "\n"));
		pw.flush();
		assertEquals("Connection OK", br.readLine());
		br.readLine();
		br.readLine();
		String reply = br.readLine();
		s.close();
		return reply;
	}

	@Test
	public void removeModesDropOldDeltasAtStartAndTheRestWaitForTheirReceiver() throws Exception {
		long now = System.currentTimeMillis(), old = now - (SyncServer.DELTA_VALIDITY + 1) * 3600000L;
		waiting("7.0", old);
		waiting("7.0", now);
		waiting("8.0", now + 1);
		int port = startServer("removeexpired");
		assertEquals(2, deltas().getNumRecords());
		String reply = request(port, "PostDeltas\n0\n7\n", null);
		assertTrue(reply, reply.startsWith("<DeltasAccepted><Envelope><DocumentUniqueID>" + now + "</DocumentUniqueID>"));
		assertFalse(reply, reply.contains("" + old));
		assertFalse(reply, reply.contains("" + (now + 1)));
		assertEquals("<Success/>", request(port, "ConfirmDeltas\n0\n0\n", now + "\nTAF"));
		assertEquals(1, deltas().getNumRecords());

		startServer("removeall");
		assertEquals(0, deltas().getNumRecords());
	}

	@Test
	public void anUnknownCommandIsNotAccepted() throws Exception {
		int port = startServer("");
		assertEquals("<DeltasNotAccepted/>", request(port, "GetDeltas\n0\n7\n", null));
	}
}
