package com.zenletia.toom;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A combo box (Type "ComboBox"). A non-empty connection is written as
 * <ComponentConnections><Connection Name=".."/></ComponentConnections>.
 */
public class ComboBox extends Component {

	protected boolean sorted;
	protected String connection;

	ComboBox(String name, boolean sorted, String connection) {
		super(name);
		this.sorted = sorted;
		this.connection = connection;
	}

	Element render(Document doc) {
		Element el = newElement(doc, "ComboBox");
		el.setAttribute("Sorted", sorted ? "1" : "0");
		if (connection != null && !connection.equals("")) addConnection(doc, el, connection);
		return el;
	}
}
