package com.zenletia.toom;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A cell of a layout table: <TD>componentName</TD>, or an empty <TD/> when the component is null.
 * Width, spans and pads are written only when they are not 0.
 */
public class TableCell {

	protected String name;
	protected String component;
	protected int width;
	protected int colSpan;
	protected int rowSpan;
	protected int leftPad;
	protected int rightPad;
	protected int topPad;
	protected int bottomPad;

	TableCell(String name, String component, int width, int colSpan, int leftPad, int rightPad, int topPad, int bottomPad) {
		this.name = name;
		this.component = component;
		this.width = width;
		this.colSpan = colSpan;
		this.leftPad = leftPad;
		this.rightPad = rightPad;
		this.topPad = topPad;
		this.bottomPad = bottomPad;
	}

	public void setRowSpan(int rowSpan) {
		this.rowSpan = rowSpan;
	}

	Element render(Document doc) {
		Element el = doc.createElement("TD");
		if (name != null) el.setAttribute("Name", name);
		if (width != 0) el.setAttribute("WIDTH", String.valueOf(width));
		if (colSpan != 0) el.setAttribute("COLSPAN", String.valueOf(colSpan));
		if (rowSpan != 0) el.setAttribute("ROWSPAN", String.valueOf(rowSpan));
		if (leftPad != 0) el.setAttribute("LeftPad", String.valueOf(leftPad));
		if (rightPad != 0) el.setAttribute("RightPad", String.valueOf(rightPad));
		if (topPad != 0) el.setAttribute("TopPad", String.valueOf(topPad));
		if (bottomPad != 0) el.setAttribute("BottomPad", String.valueOf(bottomPad));
		// No whitespace around the name: the layout reads the first child text as the name.
		if (component != null) el.appendChild(doc.createTextNode(component));
		return el;
	}
}
