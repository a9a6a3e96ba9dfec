/*
 * When a telespace window begins closing, walks all tools of that telespace and, for each tool
 * whose delegate component exists, calls terminate and then closing on its script dispatch.
 */
package com.zenletia.jpeer;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class TelespaceClosingListener extends WindowAdapter 
{
	private final UITelespace owner;
	
	TelespaceClosingListener(UITelespace owner)
	{
		this.owner = owner;
	}
	
	public void windowClosing(WindowEvent event)
	{
		ToolEnum te = owner.space.getToolContainer().openToolEnum();
		while (te.hasMore())
		{
			Tool tool = te.openNext();
			if (tool.doesDelegateComponentExist())
			{
				Dispatch delegate = 
					tool.openDelegateComponent().getScriptDispatch();
				delegate.terminate();
				delegate.closing(); 
			}
		}
	}
	
}
