/*
 * Renders a list box as a Component element of Type ListBox.
 */
package com.zenletia.toom;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A list box (Type "ListBox"). */
public class ListBox extends Component {

	protected boolean sorted;

	ListBox(String name, boolean sorted) {
		super(name);
		this.sorted = sorted;
	}

	Element render(Document doc) {
		Element el = newElement(doc, "ListBox");
		// The Sorted attribute is written on every render, as "1" or "0".
		el.setAttribute("Sorted", sorted ? "1" : "0");
		return el;
	}
}
