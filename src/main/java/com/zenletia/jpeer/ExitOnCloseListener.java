/*
 * Window listener that exits the whole process with status zero when its window begins closing.
 */
package com.zenletia.jpeer;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ExitOnCloseListener extends WindowAdapter
{
	private final UITool owner;

	ExitOnCloseListener(UITool owner)
	{
		this.owner = owner;		
	}
	
	public void windowClosing(WindowEvent e)
	{
		System.exit(0);
	}}
