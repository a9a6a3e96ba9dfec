package com.zenletia.jam;

import com.zenletia.jpeer.Misc;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordSetEngine;

import java.util.ArrayList;

/**
 * The superclass of all save managers.
 */
public abstract class SaveManager
{
	/**
	 * Pending save commands shared by every save manager; there is one list for the whole class,
	 * not one per instance.
	 */
	protected static ArrayList saveCommands;
	protected static boolean stopped;

	public static final int INTERVAL = 10000;
	protected static boolean immediate = true;

	/**
	 * Determines whether the save commands list is empty.
	 */
	public static boolean isEmpty() { return saveCommands == null || saveCommands.isEmpty(); }

	/**
	 * Initializes the save manager.
	 */
	public static void init() { stopped = false; }

	/**
	 * Sets whether changes are saved at once rather than queued for the SaveTask.
	 */
	public static void saveImmediately(boolean b) { immediate = b; }

	/**
	 * Carries out and clears the queued save commands.
	 */
	public static synchronized void saveAll()
	{
		if (saveCommands == null) return;
		for (int i = 0; i < saveCommands.size(); i++)
		{
			SaveCommand c = (SaveCommand) saveCommands.get(i);
			if (c.changeType == RecordSetEngine.Removed) c.engine.removeRecord(c.id);
			else if (c.changeType == RecordSetEngine.Replaced) c.engine.replaceRecord(c.id, c.record);
			else c.engine.addRecord(c.record, c.id);
		}
		saveCommands.clear();
	}

	/**
	 * Terminates the save manager.
	 */
	public static void terminate()
	{
		// Once this is set, a running SaveTask cancels its timer on its next run. init() clears
		// the flag again.
		stopped = true;
		Misc.err.println("Save manager stopped");
	}

	/**
	 * One queued change: its change type, the record ID, the record, and the engine that owns it.
	 */
	static class SaveCommand
	{
		public int changeType;
		public Double id;
		public Record record;
		public RecordSetEngine engine;

		public SaveCommand(int changeType, Double id, Record record,
		RecordSetEngine engine)
		{
			this.changeType = changeType;
			this.id = id;
			this.record = record;
			this.engine = engine;
		}
	}
}
