/*
 * A socket server that stores deltas addressed to receiver IDs and hands them out when those
 * receivers connect. At startup, main loads every record of the Deltas record set into the static
 * map, keyed by time stamp, optionally dropping expired or all records. It then either passes map
 * and record set to SyncServerWithPool ("eternal") or accepts connections itself. In the second
 * case each connection gets a SocketThread, which reads header-plus-body requests.
 * transceiveDeltas stores posted deltas, replies with the sender's pending ones, and deletes
 * confirmed ones. The map and the record set are shared by all connection threads, and changes to
 * them here happen inside synchronized(deltas).
 */
package com.zenletia.jamx.glue;

import com.zenletia.jam.SaveManager;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.Misc;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Transaction;
import com.zenletia.jpeerx.BOTHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class SyncServer extends Dispatch
 {
 /**
  * Compared against a delta's age in whole hours when startup runs in removeexpired mode.
  */
 public static final int DELTA_VALIDITY=120; // Hours
 
 /**
  * Caps the total characters of delta text returned in one PostDeltas reply.
  */
 public static final int MAX_OUTGOING_SIZE=30000;
 /**
  * Caps how many map entries one PostDeltas reply may walk through, counting entries whose records
  * are gone.
  */
 public static final int MAX_NO_DELTAS=10;
 
 public static final int REMOVE_EXPIRED=1;
 public static final int REMOVE_ALL=2;
 
 /**
  * Record set holding one record per delta, with ReceiverID, TimeStamp and Delta fields.
  */
 protected static RecordSetEngine deltas;
 /**
  * Index of live deltas: time stamp string to DeltaInfo; entries are removed when deltas are
  * confirmed or found empty.
  */
 protected static HashMap map;
 /**
  * IDs of connections whose SocketThread is currently running, used only for the count in the
  * connection trace.
  */
 protected static HashSet opened;
 /**
  * Last time stamp handed out; two calls at clock 1000 yield 1000 and then 1001, so map keys never
  * repeat.
  */
 protected static long lastTimeStamp;
 
 // A new delta's time stamp, its key in the map: later than the last one, even within the same millisecond
 static synchronized long newTimeStamp() { lastTimeStamp=Math.max(System.currentTimeMillis(),lastTimeStamp+1); return lastTimeStamp; }

 /**
  * Arguments are the telespace, the port and an optional mode: removeexpired, removeall, eternal
  * or nothing.
  */
 public static void main(String arg[]) throws Exception
 	{
    String telespace=arg[0];
    int port=Integer.parseInt(arg[1]);
    String remove=arg.length<3 ? "" : arg[2];
    // Any other third argument, including "eternal", keeps removeMode at 0, so no records are
    // removed at startup.
    int removeMode=0; // 0   dont remove anything
    if(remove.equals("removeexpired")) removeMode=REMOVE_EXPIRED;
    if(remove.equals("removeall")) removeMode=REMOVE_ALL;

    SaveManager.saveImmediately(true); RecordSetEngine.CACHED_DEFAULT=false;
    // Opens the Deltas record set that the rest of this class and SyncServerWithPool read and
    // write.
    deltas=BOTHelper.getRecordSetEngine(telespace,"sserver","sserver",null,0,null,"SyncServer","jam.SyncServer","Deltas",null,"sserver.jid");
    int no_deltas=deltas.getNumRecords();
    Misc.trace("Deltas in database: "+no_deltas);
    
    map=new HashMap();
    // A writable transaction, as everywhere records are added or removed here; read-only ones use
    // openTransaction(true) and endRead.
    Transaction t=deltas.openTransaction(false);
    try
    	{
    	RecordEnum records=deltas.openRecordEnum();
    	int k=0,removed=0;
    	
    	// Taken once so every record's age is measured against the same instant.
    	long now=System.currentTimeMillis();
    	
    	Set toBeRemoved=new HashSet(); Set processed=new HashSet();
    	while(records.hasMore())
    		{
    		if((k%10)==0) Misc.trace("Loading delta: "+k);
    		k++; Record r=records.openNext();
    		// Runs DeltaScan on this thread, so records are scanned one after another.
    		new DeltaScan(r,now,removeMode,toBeRemoved,processed).run();
    		}
    	Misc.trace("Expired deltas: "+toBeRemoved.size());
    	// Before terminating the transaction, all deltas in the above set are removed
    	if(removeMode==REMOVE_EXPIRED||removeMode==REMOVE_ALL) {
    		Iterator i=toBeRemoved.iterator();
    		// Record IDs are Doubles; removal happens inside the open transaction so it is
    		// committed with the scan.
    		while(i.hasNext()) deltas.removeRecord((Double)i.next(),false); } 
    	t.commit(); 
    	}
    catch(Exception e) { t.abort(); Misc.error("Cannot read from record set"); }
    
    Misc.trace("Cached deltas: "+map.size());
    // In eternal mode the pooled protocol of SyncServerWithPool replaces this accept loop, and
    // main returns while that server's thread keeps running.
    if(remove.equals("eternal")) { SyncServerWithPool.run(map,deltas,port); return; }
    
    opened=new HashSet();
    ServerSocket serverSocket=new ServerSocket(port);
    while(true)
    	{
    	Socket socket=serverSocket.accept();
    	Misc.trace("Connection established; other opened sockets: "+opened.size());
    	// The connection ID is the accept time in milliseconds; it is only used as the entry in
    	// opened.
    	double id=System.currentTimeMillis();
    	Thread thread=new Thread(new SocketThread(socket,id));
    	thread.start();
    	}
 	}
 
 /**
  * Serves one client connection: a header-plus-body request loop in run2, plus a TimeoutWatcher
  * thread that closes the socket after TIMEOUT seconds without activity.
  */
 static class SocketThread implements Runnable
    {
    /**
     * Seconds; the watcher compares inactivity divided by 1000 against this value.
     */
    public static final int TIMEOUT=60;
    
    protected Socket s;
    protected double id;
    protected long lastActivity;
    protected TimeoutWatcher watcher;
    /**
     * IDs from the current request's header, reset on every request; senderID also appears in the
     * timeout trace.
     */
    protected Double senderID,receiverID;
    
    /**
     * Polls once a second and closes the owning socket when it has been idle too long. Closing
     * makes the blocked read in run2 throw, which ends the connection thread.
     */
    public class TimeoutWatcher implements Runnable
    	{
    	protected SocketThread st;
    	protected boolean active=true;
    	
    	public TimeoutWatcher(SocketThread s) { st=s; }
    	
    	public void run()
    		{
    		while(active) try { Thread.currentThread().sleep(1000);
    			// Integer division means 60999 ms counts as 60 and does not trigger; the close
    			// comes at 61 s or later.
    			if(getInactive()/1000>TIMEOUT)
    				{ Misc.trace("########## Thread inactive too long - interrupting ##########");
    				// Clearing active ends the polling loop after the close, so the socket is
    				// closed only once by the watcher.
    				st.closeConnection(); active=false;
    				}
    			}
    		catch(InterruptedException e) { e.printStackTrace(); }
    		}
    	
    	public void stop() { active=false; }
    	}
    
    public SocketThread(Socket s,double id)
    	{
    	this.s=s; this.id=id;
    	// Must precede starting the watcher, or its first check would see lastActivity 0 and close
    	// the socket at once.
    	updateLastActivity(); // Establish timer start
    	watcher=new TimeoutWatcher(this); new Thread(watcher).start();
    	}
    
    public void closeConnection() { try { s.close(); Misc.trace("########## Connection closed due to timeout - "+senderID+" ##########"); } catch(IOException e) { e.printStackTrace(); } }
    
    /**
     * Stops the watcher's loop when this object is finalized.
     */
    public void finalize() { watcher.stop(); watcher=null; }
    
    public void updateLastActivity() { lastActivity=System.currentTimeMillis(); }
    public long getLastActivity() { return lastActivity; }
    public long getInactive() { return System.currentTimeMillis()-getLastActivity(); }
    
    public void run()
    	{
    	synchronized(opened) { opened.add(new Double(id)); }
    	// run2 returns normally only after a header parse failure; any other exception, including
    	// a timeout close, is logged as a communication error.
    	try { run2(); s.close(); } catch(Exception e) { Misc.error("Communication error"); }
    	synchronized(opened) { opened.remove(new Double(id)); }
    	}
    
    /**
     * Each request is four header lines: command, receiver ID, sender ID, content length. If the
     * length is nonzero, a blank line and then body lines follow. The reply is "Connection OK", a
     * Content-Length line, a blank line and the XML.
     */
    public void run2() throws Exception
    	{
    	InputStream is=s.getInputStream();
    	OutputStream os=s.getOutputStream();
    	BufferedReader br=new BufferedReader(new InputStreamReader(is,"UTF8"));
    	PrintWriter pw=new PrintWriter(new OutputStreamWriter(os,"UTF8"));

    	while(true) // One connection can serve multiple requests in sequence
    		{
	    	// Get header
    		String command=br.readLine();
    		// Every read and write refreshes the timer, so a slow client times out only while it
    		// is silent.
    		updateLastActivity();
    		String receiverID_=br.readLine();
	    	String senderID_=br.readLine();
	    	String contentLength_=br.readLine();

	    	int length=0,readBytes;
	    	// Cleared first so a failed parse leaves null rather than the previous request's IDs.
	    	senderID=null; receiverID=null;
	    	try { Misc.trace("Command: "+command); 
	    		  receiverID=new Double(receiverID_); senderID=new Double(senderID_); length=Integer.parseInt(contentLength_); }
	    	catch(Exception e1) { e1.printStackTrace(); Misc.error("Cannot parse header"); s.close(); return; }
	    	Misc.trace("Content length: "+length);
	    	
			String data=null;
	    	if(length!=0)
	    		{
		    	// Empty line before contents
		    	br.readLine(); 
		    	updateLastActivity();
		    	// Get contents (delta)
		    	StringBuffer sb=new StringBuffer(); readBytes=0;
		    	// Counts each line's characters plus one for the newline. For length 10, the lines
		    	// "abc" (4) and "defgh" (6) reach 10 and stop.
		    	while(readBytes<length)
		    		{ String line=br.readLine(); updateLastActivity(); readBytes+=line.length()+1; sb.append(line).append('\n'); }
		    	Misc.trace("Inbound data have been read");
		    	data=sb.toString();
		    	}

			StringBuffer xml=new StringBuffer();
			Misc.trace(s+" "+command+" "+senderID);
	    	// A null result means the request failed; ConfirmDeltas returns an empty set and
	    	// PostDeltas returns the set of deltas it stored.
	    	Set deltasStored=transceiveDeltas(command,receiverID,senderID,s,data,map,xml,br);
	    	StringBuffer xml2=new StringBuffer();
	    	if(deltasStored!=null)
	    		{
	    		// Only PostDeltas replies are wrapped; ConfirmDeltas sends its <Success/> bare.
	    		if(command.equals("PostDeltas")) xml2.append("<DeltasAccepted>");
	    		xml2.append(xml.toString());
	    		if(command.equals("PostDeltas")) xml2.append("</DeltasAccepted>");
	    		}
	    	else xml2.append("<DeltasNotAccepted/>");
	    	
	    	String response=xml2.toString();
	    	pw.println("Connection OK");
	    	// The "\n" plus println's own line end put a blank line after the header; the length
	    	// counts characters of the response string.
	    	pw.println("Content-Length: "+response.length()+"\n");

	    	updateLastActivity();
	    	pw.println(response);
	    	updateLastActivity();
	    	pw.flush();
	        }
    	}
    
    /**
     * Dispatches on the command. PostDeltas stores the body's <Delta> elements and then sends back
     * the sender's pending deltas. ConfirmDeltas deletes the deltas whose time stamps are listed.
     * Anything else yields null.
     */
    protected static Set transceiveDeltas(String command,Double receiverID,Double senderID,Socket s,String data,HashMap map,StringBuffer xml,BufferedReader br)
    	{
    	if(command.equals("PostDeltas"))
    		{
    		// Double.toString form, e.g. "42.0"; pending deltas match only if their ReceiverID was
    		// written in exactly that form.
    		String senderID2=senderID.toString();
	    	Misc.trace("Got from: "+senderID2);
			
	    	// Parse deltas and store them in the database 
			Set stored=new HashSet();
	    	if(data!=null)
	    		{
	    		ArrayList deltaTexts=new ArrayList();
	    		int from=0,xs;
	    		while(true)
	    			{
	    			// Splits the body into fragments from "<Delta " to the closing tag; scanning
	    			// resumes where the last fragment ended.
	    			xs=data.indexOf("<Delta ",from);
	    			if(xs==-1) break;
	    			int xe=data.indexOf("</Delta",xs);
	    			// "</Delta" is 7 characters, so a '>' at +7 means the full 8-character closing
	    			// tag is included in the fragment.
	    			if(data.charAt(xe+7)=='>') xe+=8;
	    			deltaTexts.add(data.substring(xs,xe)); from=xe;
	    			}

	    		synchronized(deltas)
	    			{
	    			Transaction t=deltas.openTransaction(false);
	    			try
	    				{
				    	Iterator iterator=deltaTexts.iterator();
				    	while(iterator.hasNext())
				    		{
				    		String deltaText=(String)iterator.next();
							int ridPosition=deltaText.indexOf("ReceiverID",0);
							// The receiver ID is the first quoted value after the text ReceiverID,
							// normally that attribute's value.
							int dq1=deltaText.indexOf("\"",ridPosition); int dq2=deltaText.indexOf("\"",dq1+1);
							String receiverID_=deltaText.substring(dq1+1,dq2);
							StringBuffer x=new StringBuffer();
							x.append("<HostAddress>"); x.append(s.getInetAddress().getHostAddress()); x.append("</HostAddress>");
							// A unique stamp per delta, so map keys cannot collide even within one
							// millisecond.
							String timeStamp=""+newTimeStamp();
							x.append("<TimeStamp>"); x.append(timeStamp); x.append("</TimeStamp>");
				    		Record delta=new Record();
				    		delta.setFieldAsString("ReceiverID",receiverID_);
				    		delta.setFieldAsString("TimeStamp",timeStamp);
				    		// The stored text is the fragment with HostAddress and TimeStamp
				    		// elements prepended.
				    		delta.setFieldAsString("Delta",x.append(deltaText).toString());
				    		deltas.addRecord(delta,false);

				    		// Store the key in memory
				    		DeltaInfo f=new DeltaInfo(receiverID_,timeStamp,delta.getRecordID());
				    		map.put(timeStamp,f);
				     		
				     		stored.add(f);
				    		}
						// All fragments of one request are committed together; any failure aborts
						// them all and the reply becomes DeltasNotAccepted.
						t.commit();
		    			}
		    		catch(Exception e4)
		    			{
		    			t.abort();
		    			Misc.error("Deltas could not be stored");
		    			return null;
		    			}
	    			}
		    	}
		   	Misc.trace("Stored deltas: "+stored.size());
		   	
	    	// Find (recent) deltas for receiver (senderID is used on behalf of receiverID)
	   		Iterator iterator;
	   		// Sorted oldest first by numeric time stamp, so the oldest pending deltas are sent
	   		// first.
	   		SortedSet recentDeltas=new TreeSet(new DeltaInfoComparator());
	   		synchronized(deltas) // As every change of the map
	   			{
	   			iterator=map.values().iterator();
	   			while(iterator.hasNext())
	   				{
	   				DeltaInfo f=(DeltaInfo)iterator.next();
	   				if(f.receiver.equals(senderID2)) recentDeltas.add(f);
	   				}
	   			}
	   		
	   		// Transfer deltas to peer
	   		iterator=recentDeltas.iterator();
	   		int deltasLengths=0;
	   		synchronized(deltas)
	   			{
	   			// A read-only transaction, closed with endRead after the loop.
	   			Transaction t=deltas.openTransaction(true);
	   			
	   			try
	   				{
	   				int no_deltas=0;
			    	while(iterator.hasNext())
		    			{
		    			no_deltas++;
		    			DeltaInfo f=(DeltaInfo)iterator.next();
		    			// Skips entries whose record has already been removed.
		    			if(deltas.hasRecord(f.recordId)==false) continue;
		    			Record r=deltas.openRecord(f.recordId);
	    				String delta=null;
	    				try
		    				{
			    			delta=r.openFieldAsString("Delta");
			    			// A record without delta text is dropped from the map so it is not
			    			// offered again.
			    			if(delta==null) { map.remove(f.timeStamp); continue; }
			    			}
			    		catch(NullPointerException e) { e.printStackTrace(); return null; }
			    		deltasLengths+=delta.length();
	    				// The delta that crosses a limit is not sent. With 12000-character deltas,
	    				// the third brings the total to 36000 > 30000, so two are sent; at most 10
	    				// entries are walked.
	    				if(deltasLengths>MAX_OUTGOING_SIZE || no_deltas>MAX_NO_DELTAS) break;
	    				
	    				// Check if a Packager has already enveloped the delta in order to add timestamp (see below)
	    				if(delta.startsWith("<Envelope>"))
	    					{
	    					// Replaces the XML declaration inside an existing envelope with a
	    					// DocumentUniqueID holding the time stamp; without a declaration the
	    					// delta is sent unchanged.
	    					int k=delta.indexOf("<?");
	    					if(k==-1) { xml.append(delta); continue; }
	    					int qe=delta.indexOf("?>");
	    					xml.append(delta.substring(0,k));
	    					xml.append("<DocumentUniqueID>");				    							
	    					xml.append(f.timeStamp);
	    					xml.append("</DocumentUniqueID>");
	    					xml.append(delta.substring(qe+2));
	    					}
	    				else
	    					{
	    					// Other deltas get a new envelope whose DocumentUniqueID is the time
	    					// stamp the client later confirms.
	    					xml.append("<Envelope><DocumentUniqueID>");				    							
	    					xml.append(f.timeStamp);
	    					xml.append("</DocumentUniqueID>");
	    					// Drops everything up to the first '>', i.e. the leading declaration.
	    					if(delta.startsWith("<?")) delta=delta.substring(delta.indexOf(">")+1); // Remove XML declaration
	    					xml.append(delta);
	    					xml.append("</Envelope>");				    							
	    					}
		    			}
	    			Misc.trace("Outgoing deltas: "+deltasLengths);
		    		t.endRead();
	    			}
	    		catch(Exception ep) { t.abort(); ep.printStackTrace(); }
		    	}
			// Non-null even when no delta was posted, so the reply is still wrapped in
			// DeltasAccepted.
			return stored;
			}
		// Confirmations come as delta timestamps, one per line, terminated by TAF
		else if(command.equals("ConfirmDeltas"))
			{
			Misc.trace("Command: "+command);
	    	// Remove deltas until TAF
			synchronized(deltas)
				{
				Transaction t=deltas.openTransaction(false);
				try
					{
			    	// The body must list one time stamp per line and end with TAF. A missing TAF
			    	// or a null body throws, aborts the transaction and yields null.
			    	BufferedReader reader=new BufferedReader(new StringReader(data));
		    		while(true)
		    			{
		    			String timeStamp=reader.readLine();
		    			if(timeStamp.equals("TAF")) break;
		    			
		    			// Remove delta (if it is not yet purged...)
		    			DeltaInfo f=(DeltaInfo)map.get(timeStamp);
		    			// Unknown time stamps are logged and skipped without failing the request.
		    			if(f==null) { Misc.error("Notified delta not found"); continue; }
		    			if(deltas.hasRecord(f.recordId)) deltas.removeRecord(f.recordId,false);
		    	    	map.remove(timeStamp);
		    			}
			    	t.commit();
			    	}
		    	catch(Exception e3) { t.abort(); Misc.error("Delta could not be removed"); return null; }
				}
			xml.append("<Success/>");
			Misc.trace("Remaining deltas: "+deltas.getNumRecords());
			// Empty but non-null, so the caller sends the <Success/> built above.
			return new HashSet();
			}
		else { Misc.error("Unknown root element"); Misc.trace("Command: "+command); return null; }
    	}
    }
 
 /**
  * In-memory index entry for one stored delta: the receiver ID as text, the time stamp string
  * (also its map key) and the record ID.
  */
 public static class DeltaInfo
 	{
	public String receiver,timeStamp;
	public Double recordId;

	public DeltaInfo(String r,String t,Double i) { receiver=r; timeStamp=t; recordId=i; }

	}
 
 public static class DeltaInfoComparator implements Comparator
 	{
	public int compare(Object o1, Object o2)
		{
		DeltaInfo f1=(DeltaInfo)o1;
		DeltaInfo f2=(DeltaInfo)o2;
		if(Long.parseLong(f1.timeStamp)<Long.parseLong(f2.timeStamp)) return -1; else return 1; // Never 0, so equal timestamps are both kept
		}
 	}
 }
