/*
 * Hands out a record set engine by walking from a cached transceiver to a telespace, then a tool,
 * then a named component. The two shorter overloads delegate to the full one, filling in the key
 * "Transceiver" and a null optional argument. Transceivers live in a static map keyed by name and
 * shared by every caller. The first request for a name sets the storage data path, builds and
 * starts that transceiver, and later requests with the same name reuse it, ignoring their own
 * connection arguments. A failed telespace or tool lookup logs to standard error and returns null.
 */
package com.zenletia.jpeerx;

import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.StorageManager;
import com.zenletia.jpeer.Telespace;
import com.zenletia.jpeer.Tool;
import com.zenletia.jpeer.Transceiver;

import java.util.HashMap;

import javax.servlet.ServletContext;

public class BOTHelper
{

	/**
	 * All access below is synchronized on this map, so lookups and creation from concurrent
	 * callers run one at a time.
	 */
	protected static HashMap transceivers = new HashMap();

	public static RecordSetEngine getRecordSetEngine(String dataPath, String userName, String passPhrase, String serverAddress, int port, ServletContext context, String telespaceName, String toolName, String componentName)
	{
		return getRecordSetEngine(dataPath, userName, passPhrase, serverAddress, port, context, telespaceName, toolName, componentName, "Transceiver");
	}

	public static RecordSetEngine getRecordSetEngine(String dataPath, String userName, String passPhrase, String serverAddress, int port, ServletContext context, String telespaceName, String toolName, String componentName, String transceiverName)
	{
		return getRecordSetEngine(dataPath, userName, passPhrase, serverAddress, port, context, telespaceName, toolName, componentName, transceiverName, null);
	}

	public static RecordSetEngine getRecordSetEngine(String dataPath, String userName, String passPhrase, String serverAddress, int port, ServletContext context, String telespaceName, String toolName, String componentName, String transceiverName, String optionalArgument)
	{

		Transceiver transceiver;
		Telespace telespace;
		Tool tool;

		// The lock is held for the whole chain, so two callers asking for the same new name cannot
		// both build a transceiver.
		synchronized (transceivers)
		{
			// open transceiver if not o.k.
			transceiver = (Transceiver) transceivers.get(transceiverName);
			if (transceiver == null)
			{
				System.err.println("Initializing new transceiver ('" + transceiverName + "')");

				// The global data path changes only when a new transceiver is built.
				StorageManager.setDataPath(dataPath);

				transceiver = new Transceiver(userName, passPhrase, serverAddress, port, optionalArgument);
				transceiver.startCommunication(true);

				// The transceiver is cached only after it has started; if construction or start
				// throws, nothing is stored and the next call tries again.
				transceivers.put(transceiverName, transceiver);
				if (transceiver == null)
				{
					System.err.println("Transceiver is null");
					return null;
				}
			}

			// open telespace
			telespace = transceiver.getTelespace(telespaceName);
			if (telespace == null)
			{
				System.err.println("Telespace '" + telespaceName + "' not found");
				return null;
			}

			// open tool
			tool = telespace.getToolContainer().openTool(toolName);
			if (tool == null)
			{
				System.err.println("Tool '" + toolName + "' not found");
				return null;
			}

			// open component
			return (RecordSetEngine) tool.getComponentContainer().openComponentByName(componentName);
		}
	}

}
