package com.zenletia.jamx;

import com.zenletia.helper.XMLStream;
import com.zenletia.jam.TranslationMemory;
import com.zenletia.jpeer.Misc;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Static;
import com.zenletia.jpeer.TelespaceMember;
import com.zenletia.jpeer.TelespaceMemberEnum;
import com.zenletia.jpeer.Transceiver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * a list of services needed to realize a server unaware synchronization
 * <p>
 * The Communication services reside on the subscriber part of the network
 */
public abstract class CommServices {

	protected static final boolean DEBUG = false;

	protected static final int SYNC_INTERVAL = 5000;
	protected static final int MAX_DELTA_SIZE = 9900000;
	protected static final int SLEEP_TIME = 10000;

	protected static String host;
	protected static int port;

	/**
	 * One entry per id; the last enable or disable call wins. Guarded by its own monitor.
	 */
	protected static HashMap allowed = new HashMap();
	
	/**
	 * disables communication services for an object identified by id
	 * @param id any integer
	 */
	public static void disable(int id) {
		synchronized (allowed) {
			allowed.put(new Integer(id), new Boolean(false));
		}
	}
	
	/**
	 * enables communication services for an object identified by id
	 * @param id any integer
	 */
	public static void enable(int id) {
		synchronized (allowed) {
			allowed.put(new Integer(id), new Boolean(true));
		}
	}
	
	/**
	 * determines whether or not communication services may run
	 * <p>
     * @return true when no other object disables communication services
	 */
	public static boolean isAllowed() {
		// A single disabling id blocks synchronization; an empty map allows it.
		synchronized (allowed) {
			for (Iterator i = allowed.values().iterator(); i.hasNext(); ) {
				Boolean a = (Boolean) i.next();
				if (!a.booleanValue()) {
					return false;
				}
			}
			return true;
		}
	}
	
	/**
	 * starts services for synchronization
	 * @param transceiver the current transceiver
	 */
	public static void start(Transceiver transceiver) {
		Misc.trace("Starting CS");
		plan(transceiver);
	}
	
	/**
	 * plans one slice of time for synchronization
	 * @param transceiver the current transceiver
	 */
	protected static void plan(final Transceiver transceiver) {
		// The outer thread sleeps SYNC_INTERVAL (5 s), then a fresh thread synchronizes. Each run
		// calls plan again, so the cycle continues; an interrupt during the sleep ends it.
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(CommServices.SYNC_INTERVAL);
					new Thread(new Runnable() {
						public void run() {
							synchronizeData(transceiver);
						}
					}).start();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * gets the host address of the event server
	 * @return the host address
	 */
	protected static String getHost() {
		return host;
	}
	
	/**
	 * gets the port address of the event server 
	 * @return the port address
	 */
	protected static int getPort() {
		return port;
	}
	
	/**
	 * sets the host address of the event server
	 * @param s the host address
	 */
	public static void setHost(String s) {
		host = s;
	}
	
	/**
	 * sets the port address of the event server
	 * @param p the port address
	 */
	public static void setPort(int p) {
		port = p;
	}
	
	/**
	 * synchronizes all cached deltas
	 * <p>
	 * @param transceiver the current transceiver
	 */
	public static void synchronizeData(Transceiver transceiver) {
		synchronizeData(transceiver,true);
	}
	
	/**
	 * synchronizes the cached deltas with the event server
	 * <p>
	 * @param transceiver the current transceiver
	 * @param allDeltas currently not evaluated; all cached deltas are sent
	 */
	public static void synchronizeData(Transceiver transceiver,boolean allDeltas) {
		// Without a host this returns without replanning, so the cycle stops until start is called
		// again.
		if (CommServices.getHost() == null) {
			return;
		}
		try {
			// Rechecks every 10 s; an interrupt ends the wait and synchronization proceeds anyway.
			while (!isAllowed()) {
				Thread.sleep(SLEEP_TIME);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// check cache for deltas
		Connection conn = RecordSetEngine.getSyncConnection();
		Collection toDo = null;
		try {
			PreparedStatement countStatement = conn.prepareStatement("SELECT COUNT(*) FROM deltas");
			ResultSet countSet = countStatement.executeQuery();
			countSet.next();
			int count = countSet.getInt(1);
			countStatement.close();
			// The label keeps its text before the colon, translated, and shows the count after it,
			// e.g. "Deltas to sent: 5".
			if (transceiver.getTelespace("Start space").getUITelespace() != null) {
				Static deltaStatic = (Static) transceiver.getTelespace("Start space").getToolContainer().
					openTool("jpeer.StartTool").getComponentContainer().openComponentByName("DeltasStatic");
				if (!deltaStatic.getText().endsWith("?")) {
					deltaStatic.setText("Deltas to sent: x");
				}
				int cp = deltaStatic.getText().indexOf(':');
				String message = deltaStatic.getText().substring(0,cp);
				deltaStatic.setText(TranslationMemory.translate(message)+": "+count);
			}
			
			// connect to server
			Socket s = null;
			PrintWriter pw = null;
			BufferedReader br = null;
			try {
				// A "<Denied/>" reply or any failure while connecting ends this run and replans. A
				// closed stream gives readLine null and lands in the catch.
				s = new Socket(getHost(),getPort());
				OutputStream os = s.getOutputStream();
				pw = new PrintWriter(new OutputStreamWriter(os,"UTF8"));
				br = new BufferedReader(new InputStreamReader(s.getInputStream(),"UTF8"));
				pw.println("<SyncRequest/>");
				pw.flush();
				if (br.readLine().equals("<Denied/>")) {
					s.close();
					plan(transceiver);
					s.close();
					return;
				}
			} catch (Exception e) {
				if (s != null) {
					s.close();
				}
				plan(transceiver);
				return;
			}
			
			// start sending
			PreparedStatement stmt = conn.prepareStatement("SELECT time_stamp, name, record_id, engine, tool, telespace, size, "
				+"unique_id, type, recipient FROM deltas ORDER BY time_stamp");
			ResultSet rs = stmt.executeQuery();
			Collection toSend = new ArrayList();
			while (rs.next()) {
				rs.getString(1);
				String name = rs.getString(2);
				String record = rs.getString(3);
				String engine = rs.getString(4);
				String tool = rs.getString(5);
				String telespace = rs.getString(6);
				int size = rs.getInt(7);
				String id = rs.getString(8);
				int type = rs.getInt(9);
				String recipient = rs.getString(10);
				// Deltas over MAX_DELTA_SIZE (9,900,000) stay in the cache unsent and are skipped
				// again on every run.
				if (size <= MAX_DELTA_SIZE) {
					// Index layout 0 name to 8 recipient; createXMLHeader and the content query
					// rely on it.
					toSend.add(new String[] { name, record, engine, tool, telespace, String.valueOf(size), id,
							String.valueOf(type), recipient });
				} else {
					Misc.trace("Ein zu gro\u221a\u00fces Delta im Cache - nicht abgeschickt");
				}
			}
			stmt.close();
			
			if (s != null) {
				try {
					final Collection deleting = new HashSet();
					for (Iterator i = toSend.iterator(); i.hasNext();) {
						String[] data = (String[]) i.next();
						// send HEADER
						Document header = createXMLHeader(data,transceiver);
						Misc.transform(header,pw);
						pw.flush();
						
						// type 1 deltas carry no content
						if (Integer.parseInt(data[7]) != 1) {
							// Only a published, non-deleted field value is sent. Without one,
							// "dummy" still gives the server a terminated body.
							PreparedStatement prs = conn.prepareStatement("SELECT value FROM record_fields WHERE name = ? "+
								"AND record_id = ? AND engine = ? AND tool = ? AND telespace = ? AND published = 1 AND deleted = 0");
							prs.setString(1,data[0]);
							prs.setString(2,data[1]);
							prs.setString(3,data[2]);
							prs.setString(4,data[3]);
							prs.setString(5,data[4]);
							ResultSet prset = prs.executeQuery();
							if (prset.next()) {
								sendStopStream(prset.getString(1),pw);
							} else {
								Misc.error("Sending dummy data");
								sendStopStream("dummy",pw);
							}
							prs.close();
						}
						// expect answer
						inputStart(1);
						String msg = br.readLine();
						inputRead(1);
						Misc.trace("Antwort vom Server: "+msg);
						// Accepted and Ambigue both remove the delta; any other reply, or none,
						// keeps it for the next run.
						if ((msg != null) && (msg.equals("Accepted") || msg.equals("Ambigue"))) {
							final String id = data[6];
							synchronized(deleting) {
								deleting.add(id);
							}
							// Each delete runs on its own thread; deleting holds the outstanding
							// IDs so the commit below waits for all of them.
							new Thread(new Runnable() {
								public void run() {
									try {
										PreparedStatement pst = conn.prepareStatement("DELETE FROM deltas WHERE unique_id = ?");
										pst.setString(1,id);
										pst.executeUpdate();
										Misc.trace("Delta wurde geloescht: "+id);
										pst.close();
									} catch (SQLException e) {
										e.printStackTrace();
									}
									synchronized(deleting) {
										deleting.remove(id);
									}
								}
							}).start();
						}
						
					}
					// Polls once a second until every delete thread has finished.
					while (true) {
						synchronized (deleting) {
							if (deleting.size() == 0) {
								break;
							}
						}
						try {
							Misc.trace("warten auf alle Sync-Thread");
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					conn.commit();
					// The footer ends the outgoing deltas; the server then sends its own.
					Document footer = createXMLFooter(transceiver.getTelespaceMember().getID().toString());
					Misc.transform(footer,pw);
					pw.flush();

					// expect answer from server
					toDo = receiveDeltas(transceiver,conn,pw,br);
					pw.close();
					br.close();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (UnknownHostException e1) {
		} catch (Exception e2) {
			Misc.error("##### Unbekannter Fehler #####");
			e2.printStackTrace();
		}
		
		// run the notifiers, skipping consecutive ones with the same description
		if (toDo != null) {
			// toString serves as the identity; equal notifiers that are not adjacent still both
			// run.
			String lastToStr = "";
			for (Iterator i = toDo.iterator(); i.hasNext();) {
				Runnable todo = (Runnable) i.next();
				String toStr = todo.toString();
				if (!toStr.equals(lastToStr)) {
					todo.run();
				}
				lastToStr = toStr;
			}
		}
		// Replans after every run, including failed ones.
		plan(transceiver);
	}
	
	/**
	 * receives deltas from the event server
	 * @param transceiver the current transceiver
	 * @param conn the Connection to be given to children
	 * @param pw the writer to be used when answering delta messages
	 * @param br the reader to read incoming data stream
	 * @return the notifiers of the processed deltas as a collection
	 */
	protected static Collection receiveDeltas(Transceiver transceiver,Connection conn,PrintWriter pw,BufferedReader br)
		throws IOException, SQLException {
		// Protocol: one line with the count, then that many XML headers, each followed by its
		// content. A non-numeric count throws to the caller.
		inputStart(2);
		int count = Integer.parseInt(br.readLine());
		inputRead(2);
		if (count > 0) {
			Misc.trace("Eingehende Deltas: "+count);
		}
		XMLStream deltaStream = XMLStream.newInstance(br);
		Collection toDo = new ArrayList();
		// read single entries and return info
		for (int i = 0; i < count; i++) {
			// parse
			inputStart(3);
			Document doc = Misc.parseDocument(deltaStream);
			inputRead(3);
			// An unparsable document gets no Accepted answer.
			if (doc == null) {
				continue;
			}
			Element docele = doc.getDocumentElement();
			String name = docele.getAttribute("Field");
			String rec = docele.getAttribute("Record");
			String engine = docele.getAttribute("Engine");
			String tool = docele.getAttribute("Tool");
			String telespace = docele.getAttribute("Telespace");
			int size = Integer.parseInt(docele.getAttribute("Size"));
			int type = Integer.parseInt(docele.getAttribute("Type"));
			// The same stream then carries the content that processDataDelta reads.
			deltaStream.resurrect();

			// process
			RecordSetEngine re = null;
			// A missing telespace, tool or component yields a null engine; the delta is still
			// acknowledged.
			try {
				re = (RecordSetEngine) transceiver.openTelespace(RecordSetEngine.decodeSqlString(telespace)).getToolContainer().
					openTool(RecordSetEngine.decodeSqlString(tool)).getComponentContainer().
					openComponentByName(RecordSetEngine.decodeSqlString(engine));
			} catch (NullPointerException e) {
				re = null;
			}

			if (re != null) {
				Runnable notifier = re.processDataDelta(name,rec,engine,tool,telespace,size,type,deltaStream);
				if (notifier != null) {
					toDo.add(notifier);
				} else {
					Misc.error("Notifier is null!");
				}
			} else {
				Misc.error("Engine ist null!");
				// the content is skipped, so the next header is read from its start
				for (int j = 0; j < size; j++) {
					deltaStream.read();
				}
			}

			// answer
			pw.print("<?xml version=\"1.0\"?><Accepted/>");
			pw.flush();
		}
		return toDo;
	}
	
	
	/**
	 * sends a change char by char (for delta content) and indicates the end of the stream
	 * @param txt the change
	 * @param w the writer to be used
	 * @return the number of char sent
	 */
	protected static int sendStopStream(String txt,Writer w) throws IOException {
		// Every 'E' is doubled and "EF" marks the end, so the receiver reads EE as E. Example:
		// "ONE" is sent as "ONEEEF" and 3 is returned.
		int count = 0;
		for (int i = 0; i < txt.length(); i++) {
			char c = txt.charAt(i);
			if (c == 'E') {
				w.write('E');
			}
			w.write(c);
			count++;
		}
		w.write('E');
		w.write('F');
		w.flush();
		return count;
	}
	
	/**
	 * creates an XMl header for delta messages
	 * @param data a string array containing name, record, engine, tool, telespace, size, unique id, type and recipient
	 * @param transceiver the current transceiver
	 * @return the generated XML document
	 */
	protected static Document createXMLHeader(String[] data,Transceiver transceiver) throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.newDocument();

		Element ele = doc.createElement("Header");
		doc.appendChild(ele);
		ele.setAttribute("Field",data[0]);
		ele.setAttribute("Record",data[1]);
		ele.setAttribute("Engine",data[2]);
		ele.setAttribute("Tool",data[3]);
		ele.setAttribute("Telespace",data[4]);
		ele.setAttribute("UniqueID",data[6]);
		ele.setAttribute("Type",data[7]);

		// The size at data[5] is not written. "*" expands to every telespace member except the
		// sender; a lookup failure yields the single ID "-".
		String recipients = data[8];
		Element receivers = doc.createElement("Receivers");
		ele.appendChild(receivers);
		if (recipients.equals("*")) {
			try {
				TelespaceMemberEnum tmenum = transceiver.openTelespace(RecordSetEngine.decodeSqlString(data[4])).getTelespaceMembers().
					createEnum();
				while (tmenum.hasMore()) {
					TelespaceMember tm = tmenum.openNext();
					if (!tm.getID().equals(transceiver.getTelespaceMember().getID())) {
						Element mnext = doc.createElement("Member");
						receivers.appendChild(mnext);
						mnext.setAttribute("ID",tm.getID().toString());
					}
				}
			} catch (NullPointerException e) {
				Misc.error("Telespace or tool or recordset not found - delta will not be sent");
				Element mnext = doc.createElement("Member");
				receivers.appendChild(mnext);
				mnext.setAttribute("ID","-");
			}
		} else {
			Element mnext = doc.createElement("Member");
			receivers.appendChild(mnext);
			mnext.setAttribute("ID",recipients);
		}
		return doc;
	}
	
	/**
	 * creates an XMl footer for delta messages
	 * @param senderId the ID of the sender
	 * @return the generated XML document
	 */
	protected static Document createXMLFooter(String senderId) throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.newDocument();

		Element ele = doc.createElement("Footer");
		doc.appendChild(ele);
		ele.setAttribute("SenderID",senderId);
		return doc;
	}
	
	/** describes the currently received array part (if any) */
	protected static int incomingId = -1;
	/** monitors the incoming data stream (dispatcher that provides a timeout) */
	protected static Dispatcher dispatcher;
	/**
	 * In seconds; Dispatcher turns 120 into 120000 ms.
	 */
	protected static final int SYNCHRO_TIMEOUT = 120;
	
	/**
	 * describes the start of an array reception
	 * @param incomingId the ID of the received part
	 */
	public static void inputStart(int incomingId) {
		// Each call replaces the shared dispatcher. On timeout it only traces and does not
		// interrupt the read.
		CommServices.incomingId = incomingId;
		dispatcher = Dispatcher.newDispatcher(
			SYNCHRO_TIMEOUT,
			new Runnable() {
				public void run() {
					Misc.trace("##### communication timeout #####");
				}
			}
		);
		dispatcher.start();
	}
	
	/**
	 * describes the end of an array reception
	 * @param id the ID of the received part
	 */
	public static void inputRead(int id) {
		// The id argument is not evaluated.
		incomingId = -1;
		if (dispatcher != null) {
			dispatcher.deactivate();
		}
	}
}
