/*
 * Shows a ListBox's items in a single-selection JList inside a scroll pane and forwards mouse
 * clicks to the tool's delegate script dispatch, if one exists. Selection is read straight from
 * the JList.
 */
package com.zenletia.jpeer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class UIListBox
	extends UIComponent
{
	ListBox list;
    JList jlist;

	public JComponent getJComponent()
	{
		return jlist;
	}

	public UIListBox(ListBox list) 
    {
		this.list = list;

		jlist = new JList(list.items);
        jlist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		jlist.addMouseListener(new MouseAdapter() 
		{
			public void mouseReleased(MouseEvent e) 
			{
				// Popup
				if (e.isPopupTrigger()) 
				{
					Tool t = list.getTool();
					if (t.doesDelegateComponentExist())
					{
						t.openDelegateComponent().getScriptDispatch().onPopupClick(list.getName(), list, e.getX(), e.getY());
					}
				}
			}

			public void mouseClicked(MouseEvent e) 
			{
				// Double click
				if (e.getClickCount() == 2) 
				{
					Tool t = list.getTool();
					if (t.doesDelegateComponentExist())
					{
						t.openDelegateComponent().getScriptDispatch().onDoubleClick(list.getName());
					}
				}
				else
				{
					Tool t = list.getTool();
					if (t.doesDelegateComponentExist())
					{
						t.openDelegateComponent().getScriptDispatch().onClick(list.getName());
					}
				}
			}
		});

        JScrollPane jscroll = new JScrollPane(jlist);
        component = jscroll;
	}

	public void refresh()
	{
	}

	public int getSelectionIndex()
	{
		return jlist.getSelectedIndex();
	}

	public String getSelectionText()
	{
		// Returns null when nothing is selected.
		return (String)jlist.getSelectedValue();
	}

	public void clear()
	{
	}
}
