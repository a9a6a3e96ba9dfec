/*
 * Starts peer A in this JVM with a sync server port that nothing listens on. It then feeds A
 * deltas that name a port for member 2 and checks where A's next posted note goes. When B, a child
 * process, runs a delta server on that port, the note reaches B and A's Deltas queue count stays
 * the same. When the port is unreachable or answers JamDenied, the note lands in the queue
 * instead. The last case speaks the delta protocol to A's own server directly.
 */
package com.zenletia.jam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The direct path: peer A (this JVM) learns where peer B's delta server listens from a delta of B,
 * and its Router then carries A's deltas there instead of queueing them for the sync server (none
 * listens here).
 */
public class RouterTest {
	static TestTransceiver a;
	static int noServer;

	@BeforeClass
	public static void logOnA() throws Exception {
		// A free port with no server on it, so nothing A sends there as to a sync server can be
		// delivered.
		noServer = TestPeer.freePort();
		a = TestPeer.start(0, noServer, "");
	}

	static RecordSetEngine queue() {
		return (RecordSetEngine) a.getTelespace("Start space").getToolContainer().openTool("jpeer.SyncClient").getComponentContainer().openComponentByName("Deltas");
	}

	/** A delta of member 2 that says where its delta server listens, as it reaches A. */
	static void deltaFromB(int hostPort) {
		a.processDelta("<Delta HostPort=\"" + hostPort + "\" SenderID=\"2.0\" ReceiverID=\"1.0\" Telespace=\"Shared\" Tool=\"test.Notes\" Component=\"Data\" ChangeType=\"0\"/>", "127.0.0.1");
	}

	@Test
	public void aDeltaRoutedByARouterReachesTheOtherPeersDeltaServer() throws Exception {
		// B prints a PORT line with its delta server's port. The substring skips the five
		// characters of PORT and the space, so PORT 4711 gives 4711.
		TestPeer.Child b = new TestPeer.Child("1", "" + noServer, "");
		try {
			String port = b.await("PORT", 30);
			deltaFromB(Integer.parseInt(port.substring(5)));
			int queued = queue().getNumRecords();
			TestPeer.addAndPost(a, "Servus");
			assertEquals("GOT Servus", b.await("GOT", 15));
			// The note reached B, and the queue still holds as many records as before, so the note
			// was not queued as well.
			assertEquals(queued, queue().getNumRecords());
		} finally {
			b.stop();
		}
	}

	@Test
	public void aDeltaForAPeerThatCannotBeReachedIsQueued() throws Exception {
		deltaFromB(TestPeer.freePort());
		int queued = queue().getNumRecords();
		TestPeer.addAndPost(a, "Nazdar");
		// Falling back to the queue happens asynchronously, so the loop waits up to 50 times 100
		// ms for one more record.
		for (int i = 0; i < 50 && queue().getNumRecords() == queued; i++) Thread.sleep(100);
		assertEquals(queued + 1, queue().getNumRecords());
	}

	@Test
	public void aDeltaForAPeerThatDeniesItIsQueued() throws Exception {
		final ServerSocket peer = new ServerSocket(0);
		new Thread(new Runnable() {
			public void run() {
				try {
					new PrintWriter(peer.accept().getOutputStream(), true).println("JamDenied");
				} catch (IOException e) {
				}
			}
		}).start();
		deltaFromB(peer.getLocalPort());
		// The denying peer is contacted as the delta arrives. Waiting until the router is idle
		// means the queue size is read after that contact.
		for (int i = 0; i < 50 && a.getRouter().isBusy(); i++) Thread.sleep(100);
		int queued = queue().getNumRecords();
		TestPeer.addAndPost(a, "Ahoj");
		for (int i = 0; i < 50 && queue().getNumRecords() == queued; i++) Thread.sleep(100);
		assertEquals(queued + 1, queue().getNumRecords());
	}

	@Test
	public void aDeltaServerTurnsAwayDeltasForAnotherMember() throws Exception {
		Socket s = new Socket("127.0.0.1", a.getDeltaServer().getPort());
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF8"), true);
		BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF8"));
		// 5.0 is not A's member, so A's server answers JamDenied and then closes. readLine sees
		// that close as null within the ten-second timeout.
		pw.println("JamDelta 5.0");
		assertEquals("JamDenied", br.readLine());
		s.setSoTimeout(10000);
		assertNull(br.readLine());
		s.close();
	}
}
