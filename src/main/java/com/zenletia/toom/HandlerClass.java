package com.zenletia.toom;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The tool's event handler (Type "ScriptHost", named "Handler") of the given class. */
public class HandlerClass extends Component {

	protected String className;

	HandlerClass(String className) {
		super("Handler");
		this.className = className;
	}

	Element render(Document doc) {
		Element el = newElement(doc, "ScriptHost");
		addProperty(doc, el, "Class", className);
		return el;
	}
}
