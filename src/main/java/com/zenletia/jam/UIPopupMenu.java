/*
 * Builds a Swing popup menu from a PopupMenu's items. A String becomes a top-level entry. A
 * Collection becomes a submenu whose first element is its title. All labels pass through
 * TranslationMemory. A click sends the menu's name and an item key to the tool's script dispatch,
 * but only when a delegate component exists.
 */
package com.zenletia.jam;

import com.zenletia.jpeer.Component;
import com.zenletia.jpeer.Tool;
import com.zenletia.jpeer.UIComponent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class UIPopupMenu extends UIComponent
{
	PopupMenu menu;
	JPopupMenu jmenu;

	public UIPopupMenu(final PopupMenu menu)
	{
		super();
		this.menu = menu;
		jmenu = new JPopupMenu();
		for(Iterator it=menu.items.iterator(); it.hasNext(); )
		{
			Object o = it.next();
			if (o instanceof String)
			{
				final String item = TranslationMemory.
				translate((String)o);
				JMenuItem jitem;
				jmenu.add(jitem = new JMenuItem(item));
				setupListener(jitem, item);
			}
			// An item that is neither a String nor a Collection is ignored.
			if (o instanceof Collection)
			{
				JMenu submenu = null;
				String menuName = null;
				for(Iterator it2=((Collection)o).iterator();
				it2.hasNext(); )
				{
					String item = TranslationMemory.
					translate((String)it2.next());
					// The first element names the submenu. For ["File", "Open"], "Open" is added
					// under "File" and clicks report "File:Open". The key is built from translated
					// labels.
					if (submenu == null)
					{
						// Menu name
						menuName = item;
						submenu = new JMenu(item);
						jmenu.add(submenu);
						continue;
					}
					JMenuItem jitem;
					submenu.add(jitem = new JMenuItem(item));
					final String clickItem =
						menuName + ":" + item;
					setupListener(jitem, clickItem);
				}
			}
		}
	}

	protected void setupListener(JMenuItem jitem, final String clickItem)
	{
		jitem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Tool t = menu.getTool();
				// Clicks are dropped when the tool has no delegate component to handle them.
				if (!t.doesDelegateComponentExist()) return;
				t.openDelegateComponent().getScriptDispatch().
				onPopupItemClick(menu.getName(), clickItem);
			}
		});
	}

	protected void show(Component c, int x, int y)
	{
		// Position x, y is relative to the Swing component of c.
		jmenu.show(c.getUIComponent().getJComponent(), x, y);
	}
}
