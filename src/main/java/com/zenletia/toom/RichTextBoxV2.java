package com.zenletia.toom;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The second rich text edit (Type "RichEditV2"). */
public class RichTextBoxV2 extends Component {

	RichTextBoxV2(String name) {
		super(name);
	}

	Element render(Document doc) {
		return newElement(doc, "RichEditV2");
	}
}
