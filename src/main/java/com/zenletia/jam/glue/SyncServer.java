/*
 * On setup, looks up the "Deltas" record set and runs a SyncServerKernel on it, given SYNC_PORT,
 * in a background thread. Clicks do nothing, and terminate only prints a message.
 */
package com.zenletia.jam.glue;

import com.zenletia.jam.sync.SyncServerKernel;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.RecordSetEngine;

public class SyncServer extends Dispatch
{
	public static final int SYNC_PORT = 8015;
	
	RecordSetEngine deltaEngine;
	
	public void onSetUIProperties()
	{
		deltaEngine = (RecordSetEngine)getTool().getComponentContainer().openComponentByName("Deltas");
		
		Thread thread = new Thread(new SyncServerKernel(SYNC_PORT, deltaEngine));
		// As a daemon thread, it does not keep the JVM running once the other threads have ended.
		thread.setDaemon(true);
		thread.start();
		
		System.err.println("Sync server thread started: " + SYNC_PORT); 
	}
	
	public void onClick(String name)
	{
	}
	
	public void terminate()
	{
		System.err.println("Terminating sync server");
	}
}
