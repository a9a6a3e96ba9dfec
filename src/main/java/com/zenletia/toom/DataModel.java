package com.zenletia.toom;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A data model (Type "DataModelGlue") over the record set named engine. */
public class DataModel extends Component {

	protected String engine;

	DataModel(String name, String engine) {
		super(name);
		this.engine = engine;
	}

	Element render(Document doc) {
		Element el = newElement(doc, "DataModelGlue");
		addConnection(doc, el, engine);
		return el;
	}
}
