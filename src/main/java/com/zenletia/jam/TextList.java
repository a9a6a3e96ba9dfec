/*
 * Component that holds a list of items and exposes them only through an iterator; it creates no UI
 * component of its own.
 */
package com.zenletia.jam;

import com.zenletia.jpeer.Component;
import com.zenletia.jpeer.Tool;

import java.util.Iterator;
import java.util.List;

public class TextList extends Component
{
	protected List items;

	public TextList(String name, Tool tool, List items)
	{
		super(name, tool);
		this.items = items;
	}

	public int getType() { return TEXTLIST; }

	public void createUIComponent() { }

	public Iterator iterator() { return items.iterator(); }
}
