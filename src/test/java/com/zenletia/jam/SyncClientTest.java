/*
 * Runs a small sync point on a free local port. It answers a pool request and then polls and posts
 * line by line, and it breaks its first connection when a chosen request arrives. Each test starts
 * a SyncClient for peer A's Deltas engine against it. One test checks that the client connects
 * again after a closed poll; the other checks that a post whose connection closed is sent again.
 */
package com.zenletia.jam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenletia.helper.Encoder;
import com.zenletia.jpeer.Delta;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.TestPeer;
import com.zenletia.jpeer.TestTransceiver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * jam.SyncClient of peer A (member 1) against a sync point on 127.0.0.1 that answers as the pooled
 * server does, but closes its first connection at a given request.
 */
public class SyncClientTest {
	static TestTransceiver a;

	@BeforeClass
	public static void logOnA() throws Exception {
		a = TestPeer.start(0, TestPeer.freePort(), "");
	}

	/**
	 * The accept thread increments connections while the test thread polls it, hence volatile.
	 * posted is a synchronized Vector filled from that same thread.
	 */
	static class SyncPoint implements Runnable {
		final ServerSocket server;
		final String closeAt;
		volatile int connections;
		final List posted = new Vector();

		SyncPoint(String closeAt) throws IOException {
			this.closeAt = closeAt;
			server = new ServerSocket(0);
			new Thread(this).start();
		}

		public void run() {
			try {
				while (true) {
					Socket s = server.accept();
					connections++;
					BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF8"));
					PrintWriter pw = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF8"), true);
					// The first line asks to join the pool and is answered with AddedToPool. After
					// that, each request is two lines: its kind, then a member ID or a length.
					br.readLine();
					pw.println("AddedToPool");
					for (String l; (l = br.readLine()) != null;) {
						br.readLine(); // member ID or length
						// Only on the first connection does the chosen request end the session, so
						// a client that connects again is served normally.
						if (connections == 1 && l.equals(closeAt)) break;
						if (l.equals("GettingDelta")) {
							pw.println("WillSend");
							pw.println("NoDeltas");
						} else {
							// Any request other than GettingDelta is taken as a post. The line
							// after the receiver holds the encoded delta, which is kept for the
							// test.
							pw.println("WillRead");
							br.readLine(); // receiver
							posted.add(br.readLine());
							pw.println("Accepted");
						}
					}
					s.close();
				}
			} catch (IOException e) {
			}
		}
	}

	static SyncClient client(SyncPoint p) {
		return new SyncClient("127.0.0.1", p.server.getLocalPort(), (RecordSetEngine) a.getTelespace("Start space").getToolContainer().openTool("jpeer.SyncClient").getComponentContainer().openComponentByName("Deltas"));
	}

	@Test
	public void aPollThatFindsTheConnectionClosedConnectsAgain() throws Exception {
		SyncPoint p = new SyncPoint("GettingDelta");
		client(p);
		// The client finds its first connection closed on a poll and connects again, which makes
		// exactly two connections.
		for (int i = 0; i < 50 && p.connections < 2; i++) Thread.sleep(100);
		assertEquals(2, p.connections);
	}

	@Test
	public void aPostThatFindsTheConnectionClosedIsSentAgain() throws Exception {
		SyncPoint p = new SyncPoint("PostingDelta");
		RecordSetEngine notes = TestPeer.notes(a);
		Record r = new Record();
		r.setFieldAsString("Text", "Ahoj");
		notes.addRecord(r);
		client(p).send(new Delta(notes, r.getRecordID(), RecordSetEngine.Added));
		// The test reads posted right after send, with no wait. Exactly one post was recorded,
		// over the second connection, and decoding it shows the note text.
		assertEquals(1, p.posted.size());
		assertTrue(Encoder.decode((String) p.posted.get(0)).indexOf("Ahoj") >= 0);
	}
}
