/*
 * Renders a static text as a Component of Type Static with its label in a Label property.
 */
package com.zenletia.toom;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A static text (Type "Static"). */
public class StaticBox extends Component {

	protected String label;

	StaticBox(String name, String label) {
		super(name);
		this.label = label;
	}

	Element render(Document doc) {
		Element el = newElement(doc, "Static");
		// A null label leaves the Property without a Value.
		addProperty(doc, el, "Label", label);
		return el;
	}
}
