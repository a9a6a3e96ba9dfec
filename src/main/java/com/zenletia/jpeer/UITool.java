/*
 * Links one Tool to its Swing panel. The constructor registers itself with the tool. getPanel
 * builds the panel from the tool's layout component on the first call and caches it. setLayout
 * sends a replacement panel to the tab of the owning telespace frame or, when the tool has no
 * telespace, to its window.
 */
package com.zenletia.jpeer;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class UITool
{
	Tool tool;
	JPanel panel;
	Window window = null;
	
	public UITool(Tool tool)
	{
		this.tool = tool;
		tool.setUITool(this);	// Register yourself with the tool
	}
	
	public JPanel getPanel()
	{
		if (panel == null) 
			panel = createPanel();
		return panel;
	}
	
	void setWindow(Window window)
	{
		this.window = window;
	}
	
	public Window getWindow() {return window;}
	
	JPanel createPanel()
	{
		Layout layout = tool.getLayoutComponent();
		try
		{
			// A null anywhere in this chain leads to a restart message and a null return; getPanel
			// then caches nothing, so the next call tries again.
			return (JPanel)layout.getUIComponent().getComponent();
		}
		catch (NullPointerException npe)
		{
			Application.messageBox(
					"Tool has been updated. Please restart JAM.",
					"Restart needed",
					JOptionPane.PLAIN_MESSAGE, JOptionPane.INFORMATION_MESSAGE);
			return null;			
		}
	}
	
	public void setLayout(JPanel panel)
	{
		try
		{
			if (tool.getTelespace() != null)
			{
				tool.getTelespace().getUITelespace().setLayout(tool.getDisplayName(), panel);
			}
			else
			{
				// A null window here, or a telespace without a frame, is reported through
				// Misc.error instead of thrown.
				window.setLayout(panel);
			}
		}
		catch (NullPointerException npe)
		{
			Misc.error("Layouts not fully initialized yet");
		}
	}

}
