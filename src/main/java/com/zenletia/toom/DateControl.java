package com.zenletia.toom;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A date control (Type "Date"). */
public class DateControl extends Component {

	DateControl(String name) {
		super(name);
	}

	Element render(Document doc) {
		return newElement(doc, "Date");
	}
}
