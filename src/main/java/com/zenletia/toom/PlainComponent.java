package com.zenletia.toom;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A component whose template element is its name and Type alone, e.g. "RichEdit" or "Date". */
public class PlainComponent extends Component {

	protected String type;

	PlainComponent(String name, String type) {
		super(name);
		this.type = type;
	}

	Element render(Document doc) {
		return newElement(doc, type);
	}
}
