package com.zenletia.jam.glue;

import com.zenletia.jpeer.BSTREnum;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.Menu;
import com.zenletia.jpeer.Telespace;
import com.zenletia.jpeer.Transceiver;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Fills the menu with telespace names and handles the start-space and quit buttons.
 */
public class StandByGlue extends Dispatch
{
	protected Transceiver transceiver;
	
	/**
	 * Must be set before any button click, because onClick uses this field directly; initialize
	 * reads the window's transceiver instead.
	 */
	public void setTransceiver(Transceiver transceiver)
	{
		this.transceiver = transceiver;
	}
	
	public void initialize()
	{
		super.initialize();
		
		//--- Add menu items for opening telespaces ---
		
		BSTREnum spaceEnum = getTool().getWindow().getTransceiver().getSpacesEnum();
		
		// Sort the items using a TreeSet:
		SortedSet set = new TreeSet();
		// TreeSet sorts the names in String order and drops duplicates; "Start space" is left out.
		while(spaceEnum.hasMore())
		{
			String space = spaceEnum.openNext();
			
			// Do not include the start telespace:
			if(!space.equals("Start space"))
				set.add(space);
		}
		
		// Put them in a menu:
		Iterator it = set.iterator();		
		while(it.hasNext())
		{
			String space = (String)it.next();
			
			// The space name is both label and property, and onMenuItem passes the property to
			// openSpace.
			getTool().getMenu().addItem(new Menu.MenuItem(space, space));
		}
	}
	
	public void onClick(String name)
	{
		//--- Show the start telespace ---
		
		if(name.equals("TransceiverButton"))
			transceiver.getUITransceiver().getStartTelespace().getUITelespace().setVisible(true);
		
		//--- Quit the application ---
		
		if(name.equals("QuitButton"))
		{
			// The transceiver is terminated before System.exit ends the JVM.
			transceiver.terminate();
			
			System.exit(0);
		}
	}
	
	public void onMenuItem(String name, String property)
	{
		//--- Open telespace in menu ---
		
		if(name.equals("Menu"))
			openSpace(property);
	}
	
	protected void openSpace(String name)
	{
		// A null name, or remote being off, returns before any lookup.
		if(name == null)
			return;
		
		//--- Do not open spaces when remote is off ---
		
		if(getTool().getWindow().getTransceiver().isRemoteOff())
			return;
		
		//--- Check telespace existence ---
		
		Telespace space = getTool().getWindow().getTransceiver().getTelespace(name);
		
		//--- Open the telespace if it exists ---
		
		if(space == null)
			System.err.println("Telespace '" + name + "' does not exist!");
		else
			space.show();
	}
}
