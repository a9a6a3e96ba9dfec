package com.zenletia.jam.sync;

import com.zenletia.jamx.glue.SyncServer;
import com.zenletia.jamx.glue.SyncServerWithPool;
import com.zenletia.jpeer.Misc;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Transaction;

import java.util.HashMap;

/**
 * Runs the pooled sync server (SyncServerWithPool) on the deltas kept in a record set: the deltas
 * already there are cached by their time stamp, as SyncServer does when it starts.
 */
public class SyncServerKernel implements Runnable
{
	protected int port;
	protected RecordSetEngine engine;

	public SyncServerKernel(int port, RecordSetEngine engine)
	{
		this.port = port;
		this.engine = engine;
	}

	public void run()
	{
		HashMap map = new HashMap();
		Transaction t = engine.openTransaction(true);
		try
		{
			RecordEnum records = engine.openRecordEnum();
			while (records.hasMore())
			{
				Record r = records.openNext();
				String timeStamp = r.openFieldAsString("TimeStamp");
				map.put(timeStamp, new SyncServer.DeltaInfo(r.openFieldAsString("ReceiverID"), timeStamp, r.getRecordID()));
			}
			t.endRead();
		}
		catch (Exception e) { t.abort(); Misc.error("Cannot read from record set"); }
		Misc.trace("Cached deltas: " + map.size());
		SyncServerWithPool.run(map, engine, port);
	}
}
