package com.zenletia.toom;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Turns components into the tool template XML that the Transceiver reads:
 * <Component Name=".." Type="..">..</Component>, made in the renderer's document and not yet
 * appended anywhere.
 */
public class ComponentRenderer {

	protected Document doc;

	protected ComponentRenderer(Document doc) {
		this.doc = doc;
	}

	public static ComponentRenderer newXMLRenderer(Document doc) {
		return new ComponentRenderer(doc);
	}

	public Node render(Component c) {
		return c.render(doc);
	}
}
