/*
 * Sends locally queued deltas from the record set to a sync server as a timer task, and applies
 * the deltas the server sends back. run gathers records into a batch ordered by CommTimeStamp and
 * sends a plain text header, then the encoded XML batch. It then reads a reply sized by
 * Content-Length, and when that reply is a DeltasAccepted element it processes every returned
 * envelope in one transaction. The static socket, reader and writer are shared by run and
 * sendNotification, which posts a ConfirmDeltas message. The CommunicationsServices.progress flag,
 * claimed and released under the lock, makes a second run return while one is active.
 */
package com.zenletia.jpeer;

import de.belvotia.util.ElementEnum;
import de.belvotia.util.ElementWrapper;

import com.zenletia.helper.Encoder;
import com.zenletia.jam.SaveManager;
import com.zenletia.jamx.CommServices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TimerTask;
import java.util.TreeSet;

import org.w3c.dom.Element;

class DeltaTransfer extends TimerTask {

	static final int MAXIMAL_TRANSFER = 10;
	static final int MAXIMAL_LENGTH = 10000;
	static final int MAXIMAL_SIZE = 10000;
	/**
	 * Data limit for one batch: once the summed record sizes pass it, collecting stops and the
	 * batch is sent.
	 */
	static final int MAX_DATA = 50000;
	/**
	 * Highest nesting level run(int) accepts; any higher level returns at once.
	 */
	static final int MAX_LEVEL = 100;
	static final boolean TRANSFER_LOG = CommunicationsServices.TRANSFER_LOG;

	protected static final int SLEEP_TIME = 10000;

	protected String rest;

	/**
	 * Identifier of the batch being built; null means the next run starts a new batch, and run
	 * resets it to null after each send.
	 */
	protected Double uid;

	protected int order;

	protected long sessionId;

	protected Transceiver transceiver;

	/**
	 * Shared by every instance and by sendNotification; null means the next call opens a new
	 * connection.
	 */
	protected static Socket socket;

	protected static BufferedReader in;

	protected static PrintWriter pw;

	/**
	 * Lock object for transfer thread.
	 */
	protected Object lock = new Object() {};

	/**
	 * The thread constructor.
	 * 
	 * @param t
	 *            The Transceiver to use for the associated delta.
	 */
	public DeltaTransfer(Transceiver t) {
		transceiver = t;
	}

	/**
	 * Starts the outgoing transfer process.
	 */
	@Override
	public void run() {
		// Starts at level 0; the level is only compared against MAX_LEVEL.
		run(0);
	}

	/**
	 * Sends the pending deltas to the sync server and processes the deltas it returns.
	 * 
	 * @param level
	 *            nesting level; nothing is done above MAX_LEVEL
	 */
	public void run(int level) {
		synchronized (lock) {
			if(level > MAX_LEVEL) {
				return;
			}
			if (CommunicationsServices.terminating) {
				return;
			}

			if (CommunicationsServices.progress) {
				if (TRANSFER_LOG) System.err.println("Cannot synchronize, still in progress");
				return;
			}

			if((transceiver.getRouter()!=null)&&transceiver.getRouter().isBusy()) return;

			if (!SaveManager.isEmpty()) {
				if (TRANSFER_LOG) Misc.trace("Cannot synchronize, save manager in progress");
				return;
			}

			// Progress is claimed before the lock is released, so calls arriving later return at
			// the progress check instead of starting a second transfer.
			CommunicationsServices.lockedAt = System.currentTimeMillis();
			CommunicationsServices.progress = true;

			// Waits in 10-second steps while CommServices disallows the transfer; the lock stays
			// held, so other callers block here rather than return. An interrupt only prints its
			// trace and the transfer goes on.
			try {
				while(!CommServices.isAllowed()) {
					Thread.sleep(SLEEP_TIME);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		RecordSetEngine rs = CommunicationsServices.recordSet;
		int size = rs.getNumRecords();
		if (TRANSFER_LOG) {
			if (size > 0)
				System.err.println("Transfering deltas... (" + size + ")");
			else
				System.err.println("Looking for changes...");
		}
		// Local copy of the shared writer, replaced below together with the static field when a
		// new connection is opened.
		PrintWriter pw = DeltaTransfer.pw;

		try {
			if (socket == null) {
				socket = new Socket(CommunicationsServices.synchost, CommunicationsServices.syncport);
				socket.setKeepAlive(true);
				pw = DeltaTransfer.pw = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF8"), true);
				in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF8"));
			}

			String request;
			StringBuffer header = null;
			boolean includeContent = true;

			synchronized (rs) {
				if (uid == null) { // Start a new batch
					order = 0;
					sessionId = System.currentTimeMillis();

					ElementWrapper wrapper = new ElementWrapper(StorageManager.createTemporaryElement("Deltas", null));
					wrapper.setAttributeAsDouble("SenderID", CommunicationsServices.transceiver.getTelespaceMember().getID());
					wrapper.setAttributeAsDouble("UID", uid = Telespace.generateID());

					if(CommunicationsServices.sentDeltas!=null) {
						System.err.println("Sent deltas not null");
					}
					// Every enumerated record ID is added, including records later skipped for a
					// missing telespace name or a failed engine init.
					CommunicationsServices.sentDeltas = new ArrayList();

					synchronized (CommunicationsServices.recordSet) {
						RecordEnum recordEnum = rs.openRecordEnum();
						int count = 0;
						int dataCount = 0;

						SortedSet set = new TreeSet(new OutgoingDeltaComparator());
						if (TRANSFER_LOG) Misc.trace("RS size: " + rs.getNumRecords());
						// Collecting ends when the enumeration runs out, or when the set is
						// non-empty and dataCount exceeds MAX_DATA; e.g. sizes 30000 then 25000
						// give 55000 > 50000, so packing starts after the second record and later
						// records are not read in this run.
						while (true) {
							if (recordEnum.hasMore()) {
								count++;
								Record r = recordEnum.openNext();
								if(r==null) {
									if (TRANSFER_LOG) System.err.println("Record is null! (CS)");
									// A null record still counts 20000 toward the data limit.
									dataCount += 20000;
								} else {
									dataCount += r.getSize();
									Delta delta = new Delta(r);
									String commTimeStamp = r.openFieldAsString("CommTimeStamp");

									CommunicationsServices.sentDeltas.add(r.getRecordID());
									if (delta.telespaceName == null) {
										if (TRANSFER_LOG) System.err.println("null delta");
										continue;
									}
									if (delta.initEngine(CommunicationsServices.transceiver)) {
										org.w3c.dom.Element e = delta.getXMLElement(wrapper.getElement().getOwnerDocument());
										if (e != null) {
											// A missing stamp becomes "0", which the comparator
											// places before any positive stamp.
											if(commTimeStamp!=null) e.setAttribute("CommTimeStamp", commTimeStamp);
											else e.setAttribute("CommTimeStamp", "0");
											e.setAttribute("RecordSize",""+r.getSize());

											set.add(e);
										}
									} else {
										Misc.trace("Skipping delta");
									}
								}
								// Keep collecting until the batch exceeds the data limit
								if (set.size() <= 0 || dataCount <= MAX_DATA) continue;
							}

							int total = 0;
							Iterator itr = set.iterator();
							header = new StringBuffer("PostDeltas\n");
							while(itr.hasNext()) {
								org.w3c.dom.Element el = (org.w3c.dom.Element)itr.next();
								// Only elements with ChangeType "1" or with child content go into
								// the request; others are dropped although their IDs are already
								// in sentDeltas.
								if (el.getAttribute("ChangeType").equals("1") || el.getFirstChild() != null) {
									wrapper.appendContentElement(el);
									total+=Integer.parseInt(el.getAttribute("RecordSize"));
								} else {
									if (TRANSFER_LOG) System.err.println("Empty delta");
								}
							}

							// With no collected deltas the header gets a third 0 line and no body
							// is sent; otherwise the body length line follows the header.
							if (set.size() == 0) {
								if (TRANSFER_LOG) Misc.trace("No sorted deltas");
								header.append("0\n");
								header.append(transceiver.getTelespaceMember().getID() + "\n");
								header.append("0\n");
								includeContent = false;
							} else {
								header.append("0\n");
								header.append(transceiver.getTelespaceMember().getID() + "\n");
							}
							if (TRANSFER_LOG && total >= MAXIMAL_SIZE)
								System.err.println("Size limit exceeded");
							break;
						}
					}
					StringWriter sw = new StringWriter();
					// The batch is serialized to text and then encoded; the length sent is that of
					// the encoded text.
					Misc.transform2(wrapper.getElement(), sw);
					sw.close();
					request = sw.toString();

					if (TRANSFER_LOG) Misc.trace("Encoding...");
					request = Encoder.encode(request);
					if (TRANSFER_LOG) Misc.trace("...done");
					if (TRANSFER_LOG) System.err.println("------------------------- " + request.length());
				} else {
					request = rest;
				}

				pw.print(header.toString());
				pw.flush();

				if(TRANSFER_LOG) System.err.println("Length: " + request.length());

				if (includeContent) {
					// println appends its own newline after the one in the string, so the length
					// is followed by a blank line before the body.
					pw.println(request.length() + "\n");
					pw.flush();
					pw.println(request);
					pw.flush();
				}
				// Cleared so the next run builds a fresh batch.
				uid = null;
				pw.flush();

				int length = -1;
				int replySize;

				// The status line must end with " OK"; header lines follow until a blank line, and
				// Content-Length is read from the text after the first space. Otherwise the status
				// is printed and the body is still read, with length left at -1.
				request = in.readLine();
				int answerSize = 0;
				if (request != null && request.endsWith(" OK")) {
					while ((request = in.readLine()) != null && !request.equals("")) {
						if (request.startsWith("Content-Length: ")) length = Integer.parseInt(request.substring(request.indexOf(' ') + 1));
					}
				} else {
					System.err.println(request);
				}

				String reply = in.readLine();
				// Without a body the socket is dropped so the next call reconnects; the finally
				// block clears progress again.
				if (reply == null) {
					System.err.println("Answer is null: " + length);
					synchronized (lock) {
						CommunicationsServices.progress = false;
						CommunicationsServices.sentDeltas = null;
					}
					socket = null;
					return;
				} else {
					StringBuffer answer = new StringBuffer();
					answer.append(reply);
					replySize = answerSize + reply.length() + 1;
					// Each line counts its length plus one for the newline; with Content-Length
					// 12, "hello" and "world" make 6 + 6 = 12 and reading stops. With length -1
					// only the first line is read.
					while (replySize != -1 && replySize < length && (reply = in.readLine()) != null) {
						answer.append('\n').append(reply);
						replySize += reply.length() + 1;
					}
					reply = answer.toString();
				}

				Element e = null;
				StringReader reader;

				// The reply is decoded before parsing, as the request was encoded before sending.
				reader = new StringReader(Encoder.decode(reply));
				try {
					e = StorageManager.createTemporaryXMLDocument().createElementFromStream(reader);
					if (e != null) {
						if (e.getNodeName().equals("DeltasAccepted")) {
							CommunicationsServices.delete();
							if (TRANSFER_LOG) System.err.println("...successfully");
							ElementWrapper wrapper = new ElementWrapper(e);
							if (wrapper.getContentCount() > 0) {
								// This local counter shadows the field of the same name and only
								// counts the envelopes applied.
								int order = 0;

								CommunicationsServices.notifyStart();

								ElementEnum entity = new ElementWrapper(e).openContentElementEnumByName("Envelope");

								if (TRANSFER_LOG) Misc.trace("Size of delta-element: " + e.getElementsByTagName("Delta").getLength());

								// Every returned delta is applied in one transaction. An
								// SQLException aborts it in the outer catch, an envelope
								// missing a part in the catch below.
								RecordSetEngine.openTransaction();

								while (entity.hasMore()) {
									if (TRANSFER_LOG) Misc.trace("Order: " + order);
									org.w3c.dom.Element element = null;

									order++;
									element = entity.openNext();
									ElementWrapper envelopeWrapper = new ElementWrapper(element);
									String hostAddressValue = envelopeWrapper.openContentElementByName("HostAddress").openContentText(0);
									String responseOrderValue = envelopeWrapper.openContentElementByName("TimeStamp").openContentText(0);
									String docUniqueIDValue = envelopeWrapper.openContentElementByName("DocumentUniqueID").openContentText(0);
									// From here on element is the inner Delta, not the envelope.
									element = envelopeWrapper.openContentElementByName("Delta").getElement();

									// Copy the envelope data onto the delta.
									element.setAttribute("HostAddress", hostAddressValue);
									element.setAttribute("DocumentUniqueID", docUniqueIDValue);
									// The envelope TimeStamp is stored on the delta as
									// ServerTimeStamp.
									element.setAttribute("ServerTimeStamp", responseOrderValue);

									// A false result is only logged; the delta is still passed to
									// notifySuccess below.
									if (!CommunicationsServices.transceiver.processDelta(element)) {
										if (TRANSFER_LOG) System.err.println("Delta denied");
									}

									/* Notify on delta processing success */
									CommunicationsServices.notifySuccess(element);
									if (TRANSFER_LOG) System.err.println("Success notified");

								}
								// The commit runs only after every envelope has been applied.
								RecordSetEngine.commitTransaction();
								CommunicationsServices.notifyFinish();

								Misc.out.println("Received deltas: " + order);

							} else {
								if (TRANSFER_LOG) System.out.println("No received deltas");
							}
						}
						else {
							System.err.println("Unexpected answer from server: " + reply);
						}
					} else {
						System.err.println("Answer from server could not be parsed: " + reply);
					}

				} catch (NullPointerException ee) {
					System.err.println("Answer from server not XML");
					// Dropping the socket makes the next call open a new connection.
					socket = null;
					// Nothing of the batch is kept, so none of it may be confirmed either.
					RecordSetEngine.abortTransaction();
					CommunicationsServices.acceptedDeltas = null;
					ee.printStackTrace(System.err);
				}
			}
		} catch (UnknownHostException e2) {
			if (TRANSFER_LOG) System.err.println("Host not found");
		} catch (IOException e) {
			if (TRANSFER_LOG) {
				e.printStackTrace();
				System.err.println("Cannot handle I/O: " + e.toString());
			}
			// An I/O failure drops the shared socket so the next call reconnects.
			socket = null;
		} catch (SQLException ex) {
			// Rolls back the transaction opened for the returned deltas.
			RecordSetEngine.abortTransaction();
			ex.printStackTrace();
		} finally {
			synchronized (lock) {
				// Runs on every exit path, so progress is released even after an exception.
				CommunicationsServices.progress = false;
			}
		}
	}

	/**
	 * Sends a delivery confirmation to the sync server.
	 * 
	 * @return true if the server answered with a Success element
	 */
	protected static boolean sendNotification(String mark) {
		if (TRANSFER_LOG) System.err.println("Sending notification");
		boolean sent = false;
		try {
			// Opens the shared connection when none exists, as run does.
			if (socket == null) {
				socket = new Socket(CommunicationsServices.synchost, CommunicationsServices.syncport);
				socket.setKeepAlive(true);
				pw = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF8"), true);
				in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF8"));
			}

			// println ends the ConfirmDeltas header lines; the confirmation text is then sent as a
			// length line and a body, as in run.
			pw.println("ConfirmDeltas\n0\n0");
			// "TAF" is appended before the length is taken; e.g. "abc" becomes "abcTAF", sent as
			// "6", a blank line, then the text.
			mark += "TAF";
			pw.println(mark.length() + "\n");
			pw.flush();
			pw.println(mark);
			pw.flush();

			int length = -1;
			int restSize = 0;
			String request = in.readLine();
			if (request == null) return false;

			if (!request.endsWith(" OK")) return false;

			while ((request = in.readLine()) != null && !request.equals("")) {
				if (request.startsWith("Content-Length: ")) length = Integer.parseInt(request.substring(request.indexOf(' ') + 1));
			}

			String reply = in.readLine();
			if (reply == null) {
				System.err.println("Answer is null: " + length);
				return false;
			} else {
				StringBuffer answer = new StringBuffer();
				answer.append(reply);
				restSize += reply.length() + 1;
				// Same line counting as in run; with no Content-Length only the first line is
				// read.
				while (restSize < length && (reply = in.readLine()) != null) {
					answer.append('\n').append(reply);
					restSize += reply.length() + 1;
				}
				reply = answer.toString();

				if (TRANSFER_LOG) System.err.println("Notification response: " + reply);
				// Unlike run, the reply is parsed without decoding; only a root element named
				// Success yields true.
				StringReader sr = new StringReader(reply);
				Element element = StorageManager.createTemporaryXMLDocument().createElementFromStream(sr);
				if (element != null) {
					if (element.getNodeName().equals("Success")) sent = true;
				}
			}
		} catch (Exception e) {
			// Any failure, including a parse error, makes the method return false.
			e.printStackTrace();
			return false;
		}

		if (TRANSFER_LOG) System.err.println("Notification sent: " + sent);

		return sent;
	}

	/**
	 * Comparator for outgoing deltas. It orders by the CommTimeStamp attribute.
	 */
	public static class OutgoingDeltaComparator implements Comparator {

		/**
		 * Compares two deltas by their CommTimeStamp; never reports equality.
		 * 
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare(Object o1, Object o2) {
			Element e1 = (Element)o1, e2 = (Element)o2;
			try {
				// Never returns 0, so the TreeSet keeps deltas with equal stamps as separate
				// entries; e.g. stamps 5, 3, 5 end up as 3, 5, 5, the later 5 after the earlier.
				// An unparseable stamp sorts the first argument before the second.
				return Long.parseLong(e1.getAttribute("CommTimeStamp")) < Long.parseLong(e2.getAttribute("CommTimeStamp")) ? -1 : 1;
			} catch (NumberFormatException ex) {
				return -1;
			}
		}
	}
}
