package com.zenletia.toom;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A record set (Type "RecordSetEngine"). */
public class Engine extends Component {

	Engine(String name) {
		super(name);
	}

	Element render(Document doc) {
		return newElement(doc, "RecordSetEngine");
	}
}
