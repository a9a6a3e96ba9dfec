/*
 * Runs against the server that SyncServerTest.logOnServer logs on. One test repeats the delta
 * carriage between two child peers with both the server and the peers in eternal mode. The other
 * test starts a SyncServerKernel on the server's Deltas engine and speaks its line protocol over a
 * socket: it registers a receiver, fetches and confirms one delta, then finds none left.
 */
package com.zenletia.jamx.glue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.zenletia.jam.sync.SyncServerKernel;
import com.zenletia.jpeer.TestPeer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pooled sync server: SyncServer's eternal mode with peers on jam.SyncClient, and the kernel
 * the jam.glue.SyncServer tool runs. Set up as SyncServerTest.
 */
public class SyncServerWithPoolTest {
	@BeforeClass
	public static void logOnServer() throws Exception {
		SyncServerTest.logOnServer();
	}

	@Test
	public void aRecordAddedByOnePeerReachesTheOtherThroughThePooledServer() throws Exception {
		SyncServerTest.assertDeltaCarried("eternal", "eternal");
	}

	@Test
	public void theKernelServesTheDeltasItsEngineHolds() throws Exception {
		// Stores a waiting delta for receiver "9"; its ID is kept to check that the delta is
		// removed.
		Double id = SyncServerTest.waiting("9", System.currentTimeMillis());
		int port = TestPeer.freePort();
		new Thread(new SyncServerKernel(port, SyncServerTest.deltas())).start();
		Socket s = null;
		// Retries the connection up to 100 times, 100 ms apart (about 10 seconds), until the
		// kernel listens.
		for (int i = 0; i < 100 && s == null; i++) {
			try { s = new Socket("127.0.0.1", port); } catch (Exception e) { Thread.sleep(100); }
		}
		assertNotNull(s);
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF8"), true);
		BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF8"));
		// The first line gives the receiver ID, which puts this connection in the pool.
		pw.println("9");
		assertEquals("AddedToPool", br.readLine());
		pw.println("GettingDelta\n9");
		assertEquals("WillSend", br.readLine());
		String delta = "<Delta ReceiverID=\"9\"/>";
		// The delta's length comes on its own line before the delta text.
		assertEquals("" + delta.length(), br.readLine());
		assertEquals(delta, br.readLine());
		// Confirming receipt lets the kernel drop the delta, so the next request gets NoDeltas.
		pw.println("GotOK");
		pw.println("GettingDelta\n9");
		assertEquals("WillSend", br.readLine());
		assertEquals("NoDeltas", br.readLine());
		assertFalse(SyncServerTest.deltas().hasRecord(id));
		s.close();
	}
}
