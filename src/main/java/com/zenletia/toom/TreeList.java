/*
 * Renders a tree list as a bare Component element of Type TreeList.
 */
package com.zenletia.toom;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A tree list (Type "TreeList"). */
public class TreeList extends Component {

	TreeList(String name) {
		super(name);
	}

	Element render(Document doc) {
		return newElement(doc, "TreeList");
	}
}
