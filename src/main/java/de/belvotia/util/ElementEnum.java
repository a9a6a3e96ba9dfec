/*
 * Iterates the elements of a DOM NodeList, optionally only those whose attribute equals a given
 * value. In filtered mode hasMore moves pos forward to the next match, so it must be called before
 * each openNext, which returns the item at pos and advances.
 */
package de.belvotia.util;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ElementEnum {

	NodeList nodeList;
	int pos = 0;
	String attribute = null;
	String value = null;

	public ElementEnum(NodeList nl) {
		nodeList = nl;
	}

	public ElementEnum(NodeList nl, String attr, String val) {
		nodeList = nl;
		attribute = attr;
		value = val;
	}

	public boolean hasMore() {
		if(attribute!=null) {
			while(pos<nodeList.getLength()) {
				if(((Element)nodeList.item(pos)).hasAttribute(attribute) && ((Element)nodeList.item(pos)).getAttribute(attribute).equals(value)) {
					break;
				}
				pos++;
			}
		}

		return pos<nodeList.getLength();
	}

	public Element openNext() {
		return (Element)nodeList.item(pos++);
	}

	public ElementWrapper openNextWrapper() {
		return new ElementWrapper(openNext());
	}
}
