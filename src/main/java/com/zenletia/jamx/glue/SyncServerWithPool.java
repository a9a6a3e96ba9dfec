/*
 * A second server mode that serves deltas over long-lived pooled connections, sharing SyncServer's
 * map and its record set. A client first sends its member ID; the pool keeps one socket per ID and
 * closes an older one. The connection thread then loops over GettingDelta requests, which send the
 * oldest delta for a member and delete it on GotOK, and PostingDelta requests, which store a new
 * delta. Map changes here are made under synchronized(map).
 */
package com.zenletia.jamx.glue;

import com.zenletia.jpeer.Misc;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Transaction;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class SyncServerWithPool
 {
 /**
  * The time stamp to DeltaInfo index built by SyncServer.main.
  */
 protected HashMap map;
 protected RecordSetEngine engine;
 
 public static void run(HashMap map,RecordSetEngine rse,int port)
	{
	Misc.trace("JAM SyncServer build 104 Preila, (C) 2001-2004 Zenletia");
   	(new SyncServerWithPool(map,rse)).start(port);
	}

 public SyncServerWithPool(HashMap m,RecordSetEngine rse)
 	{
 	map=m; engine=rse;
 	}
 
 /**
  * Returns at once; the accept loop runs on its own thread.
  */
 public void start(int port)
	{
	Thread t=new Thread(new MainThread(port));
	t.start();
	}
 
 // Keeps one socket per member ID; a new connection from the same ID closes the previous one
 // Basically, each socket is assumed to be not broken when added
 class MainThread implements Runnable
 	{
 	protected int port;
 	/**
 	 * Member ID (as Double) to that member's current socket.
 	 */
 	protected HashMap pool;
 	
 	public MainThread(int port)
 		{
 		this.port=port;
 		pool=new HashMap();
 		}
 	
 	public void run()
 		{
 		try
 			{
	 		ServerSocket serverSocket=new ServerSocket(port);
			while(true)
				{
		 		// Final so the anonymous Runnable below can use it; each connection runs on its
		 		// own thread.
		 		final Socket socket=serverSocket.accept();
		 		Misc.trace("Conn. established");
		 		Thread t=new Thread(new Runnable() { public void run() { try { initConnection(socket); } catch(Exception e1) { e1.printStackTrace(); } } } );
		 		t.start();
		 		}
 			}
 		catch(Exception e) { e.printStackTrace(); }
 		}

 	public void initConnection(Socket s) throws Exception
 		{
 		BufferedReader br=new BufferedReader(new InputStreamReader(s.getInputStream(),"UTF8"));
		PrintWriter pw=new PrintWriter(new OutputStreamWriter(s.getOutputStream(),"UTF8"));

		String memberID=br.readLine();
		Misc.trace("Request from: "+memberID);
		try
			{
			Double id=new Double(memberID);
			// Closing the previous socket makes that thread's blocked read fail, ending its server
			// loop.
			synchronized(pool) { Socket previous=(Socket)pool.get(id); if(previous!=null) previous.close();
			pool.put(id,s); } // Each connection has its own thread
			pw.println("AddedToPool"); pw.flush();
			Misc.trace("...added to pool");
			server(br,pw);
			}
		catch(Exception e2) { s.close(); e2.printStackTrace(); }
 		}
 	
 	/**
 	 * Runs until a read or write throws. A null line at end of stream makes equals throw, and
 	 * initConnection then closes the socket.
 	 */
 	public void server(BufferedReader br,PrintWriter pw) throws Exception
 		{
		while(true)
   			{
   			String question=br.readLine();
   			if(question.equals("GettingDelta"))
   				{
   				String want=br.readLine();
   				// The reply after WillSend is NoDeltas, a "# No deltas" line, or a length line
   				// followed by the delta text.
   				pw.println("WillSend"); pw.flush();
   				Misc.trace("Delta wanted: "+want);

				SortedSet recentDeltas=new TreeSet(new SyncServer.DeltaInfoComparator());
				synchronized(map)
					{
			   		Iterator iterator=map.values().iterator();
			   		while(iterator.hasNext())
			   			{
			   			SyncServer.DeltaInfo f=(SyncServer.DeltaInfo)iterator.next();
			   			// Plain string comparison against the ID exactly as the client sent it.
			   			if(f.receiver.equals(want)) recentDeltas.add(f);
			   			}
		   			}
		   		Misc.trace("Deltas for member: "+recentDeltas.size());
		   		if(recentDeltas.size()==0) { pw.println("NoDeltas"); pw.flush(); continue; }
			    	
		    	Iterator iterator=recentDeltas.iterator();
		    	// Only the oldest delta is sent per request.
		    	SyncServer.DeltaInfo f=(SyncServer.DeltaInfo)iterator.next();
				String delta=null;
				Transaction transaction=engine.openTransaction(true);
				try
					{
					Record record=engine.openRecord(f.recordId);
					if(record!=null && record.hasField("Delta")) delta=record.openFieldAsString("Delta");
					transaction.endRead();
					}
				catch(Exception e1) { transaction.abort(); pw.println("# No deltas (e1)"); pw.flush(); e1.printStackTrace(); continue; }
				if(delta==null) { pw.println("# No deltas (e2)"); pw.flush(); continue; }
				
				// The length is the delta's character count.
				pw.println(delta.length()); pw.flush();
				pw.println(delta); pw.flush();

				String gotOK=br.readLine();
				// Any answer other than GotOK leaves the delta stored, so the same delta is sent
				// again on the next request.
				if(gotOK.equals("GotOK"))
					{
		    		Transaction t1=engine.openTransaction(false);
					try
						{
						engine.removeRecord(f.recordId,false);
						// Removed from the map before commit; a failed commit is aborted but the
						// map entry stays removed.
						synchronized(map) { map.remove(f.timeStamp); }
						t1.commit(); Misc.trace("Delta deleted");
						}
					catch(Exception e2) { t1.abort(); e2.printStackTrace(); }
					}
   				}
   			else if(question.equals("PostingDelta"))
   				{
   				int dlen=Integer.parseInt(br.readLine());
   				pw.println("WillRead"); pw.flush();
   				String incomingID=br.readLine();
   				Misc.trace("Delta accepted: "+dlen+" (for "+incomingID+")");
   				
        		StringBuffer csb=new StringBuffer(); // Grows with what is read, not with the announced length
        		int bytesRead=0; String line;
		    	// Counts characters plus one per newline, as SyncServer.run2 does.
		    	while(bytesRead<dlen) { line=br.readLine(); bytesRead+=line.length()+1; csb.append(line).append('\n'); }
		    	
		    	String delta=csb.toString();
				// Uses SyncServer's counter so stamps from both server modes stay unique in the
				// shared map.
				long timeStamp=SyncServer.newTimeStamp();
		    	Transaction t=engine.openTransaction(false);
				try
					{
					Record r=new Record();
		    		r.setFieldAsString("ReceiverID",incomingID);
		    		r.setFieldAsString("TimeStamp",""+timeStamp);
		    		r.setFieldAsString("Delta",delta);
					engine.addRecord(r,false);
					t.commit();
					// Indexed only after a successful commit; on failure no reply is sent and the
					// loop waits for the next question.
					synchronized(map) { map.put(""+timeStamp,new SyncServer.DeltaInfo(incomingID,""+timeStamp,r.getRecordID())); }
					pw.println("Accepted"); pw.flush();
					Misc.trace("Read & stored: "+delta.length());
					}
				catch(Exception e) { t.abort(); e.printStackTrace(); }
		    	}
   			else Misc.error("Unknown question: "+question);
			}
 		}
 	}
 }
