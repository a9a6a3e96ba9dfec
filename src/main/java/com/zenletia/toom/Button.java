package com.zenletia.toom;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A push button (Type "Button") with a label. */
public class Button extends Component {

	protected String label;

	Button(String name, String label) {
		super(name);
		this.label = label;
	}

	Element render(Document doc) {
		Element el = newElement(doc, "Button");
		addProperty(doc, el, "Label", label);
		return el;
	}
}
