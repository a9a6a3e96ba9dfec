/*
 * Holds one column's name and label; a DataViewer renders each of its columns, in the order added,
 * into its DataViewerView.
 */
package com.zenletia.toom;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** A column of a DataViewer: <DataViewerColumn Name=".." Label=".."/>. */
public class DataColumn {

	protected String name;
	protected String label;

	DataColumn(String name, String label) {
		this.name = name;
		this.label = label;
	}

	/**
	 * The element is created in doc so the viewer can append it to its own tree.
	 */
	Element render(Document doc) {
		Element el = doc.createElement("DataViewerColumn");
		el.setAttribute("Name", name);
		el.setAttribute("Label", label);
		return el;
	}
}
