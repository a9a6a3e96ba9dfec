package com.zenletia.toom;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A plain text edit (Type "Edit"), single or multiline. */
public class TextBox extends Component {

	protected boolean multiline;

	TextBox(String name, boolean multiline) {
		super(name);
		this.multiline = multiline;
	}

	Element render(Document doc) {
		Element el = newElement(doc, "Edit");
		if (multiline) el.setAttribute("Multiline", "1");
		return el;
	}
}
