package com.zenletia.toom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A layout (Type "Layout", Default="1" for the tool's first layout) holding a table of rows:
 * PropertyList/Property Name="Layout"/PropertyValue/TABLE. A height set on the layout is written
 * as TABLE Height, which makes the layout scroll.
 */
public class Layout extends Component {

	protected boolean deflt;
	protected List rows = new ArrayList();

	Layout(String name, boolean deflt) {
		super(name);
		this.deflt = deflt;
	}

	public void add(TableRow row) {
		rows.add(row);
	}

	Element render(Document doc) {
		Element el = newElement(doc, "Layout");
		if (deflt) el.setAttribute("Default", "1");
		Element list = addProperty(doc, el, "Layout", null);
		Element value = doc.createElement("PropertyValue");
		list.getFirstChild().appendChild(value);
		Element table = doc.createElement("TABLE");
		if (height != 0) table.setAttribute("Height", String.valueOf(height));
		value.appendChild(table);
		Iterator i = rows.iterator();
		while (i.hasNext()) {
			table.appendChild(((TableRow) i.next()).render(doc));
		}
		return el;
	}
}
