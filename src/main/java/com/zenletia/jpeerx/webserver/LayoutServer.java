/*
 * Serves a layout to a web client: process deep-imports the layout's TABLE element into a new DOM
 * document and writes that document to the writer through Misc.transform.
 */
package com.zenletia.jpeerx.webserver;

import com.zenletia.jpeer.Component;
import com.zenletia.jpeer.Layout;
import com.zenletia.jpeer.Misc;

import java.io.PrintWriter;

import org.w3c.dom.Document;

/**
 * Writes a layout: its TABLE element as the template gives it
 * (<CODE>&lt;TABLE&gt;&lt;TR&gt;&lt;TD&gt;ComponentName&lt;/TD&gt;...</CODE>).
 */
public class LayoutServer
{
	Layout layout;

	public LayoutServer(Component layout)
	{
		// Throws ClassCastException when the component given is not a Layout.
		this.layout = (Layout) layout;
	}

	public void process(PrintWriter pw, Parameters parameters)
	{
		Document doc = Misc.newDocument();
		// Importing copies the table into the new document, so the layout keeps its own element.
		doc.appendChild(doc.importNode(layout.getTable(), true));
		Misc.transform(doc, pw);
	}
}
