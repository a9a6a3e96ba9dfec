package com.zenletia.toom;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A component of a tool being generated. A ComponentRenderer turns it into the template's
 * <Component Name=".." Type=".."> element. The height is the height the component asks for in a
 * layout row; only a Layout writes it into the template.
 */
public abstract class Component {

	protected String name;
	protected int height;

	protected Component(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/** Returns the template element of this component, made in doc. */
	abstract Element render(Document doc);

	/** <Component Name="name" Type="type"/> */
	Element newElement(Document doc, String type) {
		Element el = doc.createElement("Component");
		el.setAttribute("Name", name);
		el.setAttribute("Type", type);
		return el;
	}

	/** Adds <PropertyList><Property Name="name" Value="value"/></PropertyList> and returns the PropertyList. */
	static Element addProperty(Document doc, Element el, String name, String value) {
		Element list = doc.createElement("PropertyList");
		el.appendChild(list);
		Element property = doc.createElement("Property");
		property.setAttribute("Name", name);
		if (value != null) property.setAttribute("Value", value);
		list.appendChild(property);
		return list;
	}

	/** Adds <ComponentConnections><Connection Name="name"/></ComponentConnections>. */
	static void addConnection(Document doc, Element el, String name) {
		Element connections = doc.createElement("ComponentConnections");
		el.appendChild(connections);
		Element connection = doc.createElement("Connection");
		connection.setAttribute("Name", name);
		connections.appendChild(connection);
	}
}
