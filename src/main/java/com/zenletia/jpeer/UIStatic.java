/*
 * Shows a Static's text in a JLabel, refreshes it on demand and sends double clicks to the tool's
 * delegate script dispatch when one exists.
 */
package com.zenletia.jpeer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

public class UIStatic
	extends UIComponent
{
	Static statik;
	JLabel label;

	public UIStatic(Static statik)
	{
		this.statik = statik;

		label = new JLabel(statik.getText());
		component = label;

		label.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent evt) 
			{
				// Double click
				if (evt.getClickCount() == 2) 
				{
					Tool t = statik.getTool();
					if (t.doesDelegateComponentExist())
					{
						t.openDelegateComponent().getScriptDispatch().onDoubleClick(statik.getName());
					}
				}
			}
		});
	}

	public void refresh()
	{
		label.setText(statik.getText());
	}
}
