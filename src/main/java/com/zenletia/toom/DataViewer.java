package com.zenletia.toom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A data viewer (Type "DataViewer") showing the data model named model. Its columns are written,
 * in the order added, under PropertyList/Property Name="Views"/PropertyValue/DataViewerView.
 */
public class DataViewer extends Component {

	protected String model;
	protected List columns = new ArrayList();

	DataViewer(String name, String model) {
		super(name);
		this.model = model;
	}

	public void add(DataColumn column) {
		columns.add(column);
	}

	Element render(Document doc) {
		Element el = newElement(doc, "DataViewer");
		Element list = addProperty(doc, el, "Views", null);
		Element value = doc.createElement("PropertyValue");
		list.getFirstChild().appendChild(value);
		Element view = doc.createElement("DataViewerView");
		value.appendChild(view);
		Iterator i = columns.iterator();
		while (i.hasNext()) {
			view.appendChild(((DataColumn) i.next()).render(doc));
		}
		addConnection(doc, el, model);
		return el;
	}
}
