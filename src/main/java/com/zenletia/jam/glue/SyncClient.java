/*
 * Looks up the "Deltas" record set on setup and keeps it in deltaEngine, and its click handler
 * does nothing.
 */
package com.zenletia.jam.glue;

import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.RecordSetEngine;

public class SyncClient extends Dispatch
{
	RecordSetEngine deltaEngine;	
	
	public void onSetUIProperties()
	{
		deltaEngine = (RecordSetEngine)getTool().getComponentContainer().openComponentByName("Deltas");
	}
	
	public void onClick(String name)
	{
	}
}
