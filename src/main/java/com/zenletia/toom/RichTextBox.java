package com.zenletia.toom;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A rich text edit (Type "RichEdit"). */
public class RichTextBox extends Component {

	RichTextBox(String name) {
		super(name);
	}

	Element render(Document doc) {
		return newElement(doc, "RichEdit");
	}
}
