/*
 * Turns one stored delta record into an in-memory DeltaInfo. It then either queues the record's ID
 * for removal or indexes the info in SyncServer.map under its time stamp. Every info is also added
 * to the processed set. The caller owns both sets and removes the queued records itself.
 */
package com.zenletia.jamx.glue;

import com.zenletia.jpeer.Record;

import java.util.Set;

class DeltaScan implements Runnable
	{
	private final Record record;
	private final long now;
	private final int removeMode;
	private final Set toBeRemoved;
	private final Set processed;
	
	DeltaScan(Record r,long n,int m,Set rm,Set p) { record=r; now=n; removeMode=m; toBeRemoved=rm; processed=p; }
	
	public void run()
		{
		String receiverID=record.openFieldAsString("ReceiverID");
		String timeStamp=record.openFieldAsString("TimeStamp");
		SyncServer.DeltaInfo info=new SyncServer.DeltaInfo(receiverID,timeStamp,record.getRecordID());
		
		// && binds tighter than ||, so REMOVE_ALL drops every record while REMOVE_EXPIRED drops
		// only those older than DELTA_VALIDITY. Age uses whole hours: 120.9 hours truncates to
		// 120, which is not > 120, so the record stays.
		boolean dontCache=(now-Long.parseLong(info.timeStamp))/1000/3600>SyncServer.DELTA_VALIDITY && removeMode==SyncServer.REMOVE_EXPIRED || removeMode==SyncServer.REMOVE_ALL; // Hours
		if(dontCache) synchronized(toBeRemoved) { toBeRemoved.add(record.getRecordID()); }
		else synchronized(SyncServer.map) { SyncServer.map.put(timeStamp,info); }
		
		// Stats and testing
		synchronized(processed) { processed.add(info); }
		}
	}
