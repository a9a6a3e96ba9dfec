/*
 * Queues outgoing deltas in the Deltas record set of the start space's jpeer.SyncClient tool and
 * hands them either to a pooled SyncClient or to a DeltaTransfer timer task, chosen in start from
 * the SyncMode option in jamconf.xml. All state is static, and postDelta does nothing until start
 * has set recordSet. Each delta is handled on its own thread, which offers it to the transceiver's
 * router and otherwise stores it and sends it when a SyncClient is in use. Accepted UNIDs collect
 * between notifyStart and notifyFinish.
 */
package com.zenletia.jpeer;

import com.zenletia.jam.DeltaServer;
import com.zenletia.jam.SyncClient;

import de.belvotia.util.XmlOptionsPool;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Element;

/**
 *
 * Communication services transferring deltas to the synchronisation host.
 *
 */
public class CommunicationsServices {
	static final int INTERVAL = 5000; // interval in ms of the delta transfer task
	static final int MONITOR_INTERVAL = 10000; // interval in ms of the delta monitor task
	/**
	 * Longest wait in ms that terminate allows for a transfer in progress.
	 */
	static final long TIME_OUT = 20000;
	/**
	 * Largest number of UNIDs that notifyFinish sends in one notification.
	 */
	static final int NOTIF_LIMIT = 100;
	static boolean TRANSFER_LOG = false;
	public static final int MAX_DELTA_SIZE = 20000;

	
	static Timer timer;
	/**
	 * Record IDs of deltas already sent, removed by delete; delete needs it to be non-null.
	 */
	static ArrayList sentDeltas;
	static Transceiver transceiver;
	static String synchost;
	static String hostPath = "/jam/js.nsf/cs";
	static String notifyPath = "/jam/js.nsf/nt";
	static int syncport;
	/**
	 * True while start or a transfer is in progress; terminate waits on it and sets it back to
	 * true when done.
	 */
	static boolean progress = true;
	static boolean terminating = false;
	static Database syncdb;
	static RecordSetEngine recordSet;
	/**
	 * Client of the pooled sync server (SyncServer ... eternal); null when DeltaTransfer is used.
	 */
	static SyncClient syncClient;
	/**
	 * Set by terminate; zero means no timeout is measured.
	 */
	static long lockedAt;
	static boolean started = false;
	/**
	 * Set when start fails, so callers can tell that communication is off.
	 */
	public static boolean noComm = false;
	
	static void start(Transceiver transceiver, String synchost, int syncport) {
		Misc.err.println("Starting communication");
		CommunicationsServices.transceiver = transceiver;
		CommunicationsServices.synchost = synchost;
		CommunicationsServices.syncport = syncport;
		try {
			progress = true;
			terminating = false;
			// Any exception thrown here or later in start is caught below and sets noComm.
			recordSet = (RecordSetEngine)CommunicationsServices.transceiver.getTelespace("Start space").getToolContainer().openTool("jpeer.SyncClient").getComponentContainer().openComponentByName("Deltas");
			load();
			progress = false;
			// jamconf.xml SyncMode "eternal": the sync server is the pooled one, which jam.SyncClient
			// talks to; otherwise DeltaTransfer sends the queued deltas in batches.
			if ("eternal".equals(new XmlOptionsPool(new File("jamconf.xml"), "JamInit").getOption("SyncMode"))) {
				syncClient = new SyncClient(synchost, syncport, recordSet);
			} else {
				timer = new Timer();
				// First run is immediate, then every INTERVAL (5000 ms).
				timer.schedule(new DeltaTransfer(CommunicationsServices.transceiver), 0, INTERVAL);
			}
			Timer mon = new Timer();
			// The monitor runs in both modes, every MONITOR_INTERVAL (10000 ms).
			mon.schedule(new DeltaMonitor(), 0, MONITOR_INTERVAL);
		} catch (Exception e) {
			System.err.println("No client communication");
			noComm = true;
		}
	}

	public static void terminate() {
		terminating = true;
		// Starts the clock that lockTimeOut measures.
		lockedAt = System.currentTimeMillis();
		while(progress && !lockTimeOut()); // wait for a transfer in progress until it ends or times out
		// Checks the clock again: if more than TIME_OUT (20000 ms) has passed, the wait was cut
		// short.
		if(!lockTimeOut())
			Misc.err.println("Communication stopped");
		else
			System.out.println("Communication time out");
		progress = true;
	}
	
	public static boolean lockTimeOut() {
		// Example: locked at 1000 ms, at 21001 ms the difference 20001 exceeds 20000, so this
		// returns true.
		return lockedAt != 0 && System.currentTimeMillis() - lockedAt > TIME_OUT;
	}
	
	static void postDelta(Delta delta, TelespaceMember restriction) {
		postDelta(delta, restriction, null);
	}
	
	static void postDelta(Delta delta, TelespaceMember restriction, DeltaServer deltaServer) {
		// Returns at once; the caller is not told whether the delta was routed, queued or dropped.
		new Thread(new PostDeltaThread(delta, restriction, deltaServer)).start();
	}

	static void postDeltaThread(Delta delta, TelespaceMember restriction, DeltaServer deltaServer) {

		if(recordSet == null) {
			return;
		}
		// A delta the router hands to its receiver's delta server directly is not queued.
		if(transceiver.getRouter() != null && transceiver.getRouter().route(delta, restriction)) {
			return;
		}
		// Locks on recordSet so concurrent posting threads add their records one at a time.
		synchronized(recordSet) {
			// restriction must not be null here.
			delta.setMemberID(restriction.getID());
			if(deltaServer != null)
				delta.setPort(deltaServer.getPort());
			try {
				Record record = delta.getRecord();
				// Stamps the queue time in ms as text.
				record.setFieldAsString("CommTimeStamp", System.currentTimeMillis() + "");
				recordSet.addRecord(record, false);
				delta.deltaRecordID = record.getRecordID();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Sent outside the lock; in timer mode the record stays queued for DeltaTransfer instead.
		if(syncClient != null) {
			syncClient.send(delta);
		}
	}

	static class PostDeltaThread implements Runnable {
		protected Delta delta;
		protected TelespaceMember restriction;
		protected DeltaServer deltaServer;

		public PostDeltaThread(Delta delta, TelespaceMember restriction, DeltaServer deltaServer) {
			this.delta = delta;
			this.restriction =  restriction;
			this.deltaServer = deltaServer;
		}

		public void run() {
			CommunicationsServices.postDeltaThread(delta, restriction, deltaServer);
		}
	}

	static class DeltaMonitor extends TimerTask {
		protected Static statix;
		
		public void run() {
			// Does anything only when the transceiver has a UI; the static component is looked up
			// once and then kept.
			if(transceiver.uiUsed) {
				if(statix == null)
					statix = (Static)CommunicationsServices.transceiver.getTelespace("Start space").getToolContainer().openTool("jpeer.StartTool").getComponentContainer().openComponentByName("DeltasStatic");
				String t = statix.getText();
				int ind = t.indexOf(':');
			}
		}
	}
	
	static void load() {
	}

	static void save(Element delta) {
	}

	static void notifyStart() {
		if(TRANSFER_LOG)
			System.err.println("Notify start");
		if(acceptedDeltas != null)
			System.err.println("Accepted deltas not null");
		else
			acceptedDeltas = new ArrayList();
	}
	
	static void notifyFinish() {
		if(TRANSFER_LOG)
			System.err.println("Notify finish (" + acceptedDeltas.size() + ")");
		// notifyStart must have run first, otherwise acceptedDeltas is null and this throws.
		synchronized(acceptedDeltas) {
			Iterator i = acceptedDeltas.iterator();
			// Sends up to NOTIF_LIMIT newline-separated UNIDs per batch, e.g. 250 UNIDs go as 100,
			// 100 and 50; the do-while sends one empty batch when the list is empty.
			do {
				Element delta = StorageManager.createTemporaryElement("AcceptedDeltas", null);
				int cnt = 0;
				StringBuffer deltas = new StringBuffer();
				while(cnt++ < NOTIF_LIMIT && i.hasNext()) {
					String unid = (String)i.next();
					deltas.append(unid).append('\n');
				}
				
				boolean ret = DeltaTransfer.sendNotification(deltas.toString());
				// On a failed send acceptedDeltas is kept, including UNIDs already sent, for a
				// later call.
				if(!ret)
					return;
			} while(i.hasNext());
			// Cleared only when every batch succeeded.
			acceptedDeltas = null;
		}
		if(TRANSFER_LOG)
			System.err.println("Notify finished (" + (acceptedDeltas == null) + ")");
	}
	
	static void notifySuccess(Element delta) {
		if(TRANSFER_LOG)
			System.err.println("Notify success");
		// Also needs notifyStart to have run first.
		synchronized(acceptedDeltas) {
			String unid = delta.getAttribute("DocumentUniqueID");
			if(unid != null) {
				acceptedDeltas.add(unid);
				if(TRANSFER_LOG)
					System.err.println("Document UNID is " + unid);
			} else {
				System.err.println("Document UNID is null");
			}
		}
		if(TRANSFER_LOG)
			System.err.println("Notified");
	}
	
	static void delete() {
		// An empty list only resets sentDeltas; otherwise all removals run in one transaction, so
		// a failure aborts them together.
		if(sentDeltas.size() == 0) {
			sentDeltas = null;
			return;
		}
		Transaction transaction = recordSet.openTransaction(false);
		try {
			if(TRANSFER_LOG)
				System.err.println("Deleting sent deltas... (" + sentDeltas.size() + ")");
			Iterator i = sentDeltas.iterator();
			int deleted = 0;
			while(i.hasNext()) {
				// IDs are Double record IDs; any no longer present are skipped.
				Double id = (Double)i.next();
				if(recordSet.hasRecord(id)) {
					recordSet.removeRecord(id, false);
					deleted++;
				}
			}
			if(TRANSFER_LOG)
				System.err.println("...done (" + deleted + ")");
			// Cleared before commit; if an exception is thrown first, sentDeltas stays set.
			sentDeltas = null;
			transaction.commit();
		} catch (Exception e) {
			transaction.abort();
			e.printStackTrace();
		}
	}

	protected static ArrayList acceptedDeltas;
	
	public static void main(String[] args) {
		UITransceiver.main(args);
	}
}
