package com.zenletia.toom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A row of a layout table: <TR [Name=".."] [HEIGHT=".."]>. A named row can be hidden by name
 * (Layout.setVisible); a row with height 0 gets no HEIGHT and shares the free height.
 */
public class TableRow {

	protected String name;
	protected int height;
	protected List cells = new ArrayList();

	TableRow(String name, int height) {
		this.name = name;
		this.height = height;
	}

	public void add(TableCell cell) {
		cells.add(cell);
	}

	Element render(Document doc) {
		Element el = doc.createElement("TR");
		if (name != null) el.setAttribute("Name", name);
		if (height != 0) el.setAttribute("HEIGHT", String.valueOf(height));
		Iterator i = cells.iterator();
		while (i.hasNext()) {
			el.appendChild(((TableCell) i.next()).render(doc));
		}
		return el;
	}
}
