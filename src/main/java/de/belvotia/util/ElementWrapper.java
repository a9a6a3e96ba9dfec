package de.belvotia.util;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 An instance of this class wraps the content of an XML element.
*/

public class ElementWrapper {

	Element element;
	/**
	 * Shared by all instances and built on first use by getDocumentBuilder. It stays null if
	 * creation fails.
	 */
	static DocumentBuilder builder;

	public ElementWrapper(Element e) {
		element = e;
	}

	/**
	 * returns the wrapped element
	 *
	 */
	public Element getElement() {
		return element;
	}
	
	/**
	 * getElementsByTagName searches all descendants in document order, so this wraps the first
	 * match at any depth. With no match the wrapper holds null.
	 */
	public ElementWrapper openContentElementByName(String name) {
		NodeList nl = element.getElementsByTagName(name);
		return new ElementWrapper((Element)nl.item(0));
	}

	/**
	 * Returns null when no descendant matches. Any exception while checking an item skips that
	 * item.
	 */
	public ElementWrapper openContentElementByNameAndAttribute(String name, String attr, String value) {
		NodeList nl = element.getElementsByTagName(name);
		Element e;
		for(int i = 0; i<nl.getLength(); i++) {
			try {
				e = (Element)nl.item(i);
				if(e.hasAttribute(attr) && e.getAttribute(attr).equals(value)) {
					return new ElementWrapper((Element)nl.item(i));
				}
			} catch(Exception e2) {
			}
		}
		return null;
	}

	public ElementEnum openContentElementEnumByName(String name) {
		NodeList nl = element.getElementsByTagName(name);
		return new ElementEnum(nl);
	}

	public ElementEnum openContentElementEnumByNameAndAttribute(String name, String attr, String value) {
		NodeList nl = element.getElementsByTagName(name);
		return new ElementEnum(nl, attr, value);
	}

	public boolean contentElementWithNameExists(String name) {
		ElementEnum e = openContentElementEnumByName(name);
		return e.hasMore();
	}
		
	public boolean contentElementWithNameAndAttributeExists(String name, String attr, String value) {
		ElementEnum e = openContentElementEnumByNameAndAttribute(name, attr, value);			
		return e.hasMore();
	}

	/**
	 * returns the attribute under the tag of this element with the given name
	 *
	 */
	public String openAttribute(String name) {
		return element.getAttribute(name);
	}

	/**
	 * Parsed with Integer.parseInt, so an absent or non-numeric attribute throws
	 * NumberFormatException.
	 */
	public int openAttributeAsInt(String name) {
		return Integer.parseInt(element.getAttribute(name));
	}

	public double openAttributeAsDouble(String name) {
		return Double.parseDouble(element.getAttribute(name));
	}

	/**
	 * sets the attribute under the tag of this element with the given name
	 *
	 */
	public void setAttribute(String name, String value) {
		element.setAttribute(name, value);
	}

	/**
	 * sets the attribute under the tag of this element with the given name
	 *
	 */
	public void setAttributeAsDouble(String name, double value) {
		// Uses StringBuffer.append(double), so 2.5 is stored as "2.5" and 3 as "3.0".
		element.setAttribute(name, String.valueOf(value));
	}

	/**
	 * sets the attribute under the tag of this element with the given name
	 *
	 */
	public void setAttributeAsLong(String name, int value) {
		element.setAttribute(name, String.valueOf(value));
	}

	/**
	 * checks whether the specified attribute exists
	 *
	 */
	public boolean hasAttribute(String name) {
		return doesAttributeExist(name);
	}
	
	/**
	 * checks whether the specified attribute exists
	 *
	 */
	public boolean doesAttributeExist(String name) {
		return element.hasAttribute(name);
	}
	
	/**
	 * returns 1 if the element has any content, 0 otherwise
	 *
	 */
	public int getContentCount() {
		if(element.getFirstChild()==null)
			return 0;
		else return 1;
	}

	/**
	 * returns the value of the first child node; the index is ignored
	 *
	 */
	public String openContentText(int i) {
		// Throws NullPointerException when the element has no children.
		return element.getFirstChild().getNodeValue();
	}

	/**
	 * creates an element with the given name and appends it to the parent's element
	 *
	 */
	public Element createElement(String name, ElementWrapper parent) {
		return createTemporaryElement(name, parent.getElement());
	}

	/**
	 * With a null parent, the element is created in a fresh document and not attached. Otherwise
	 * it is created in the parent's document and appended as its last child.
	 */
	public static Element createTemporaryElement(String name, Element parent) {
		Element e;
		if(parent==null) {
			e = getDocumentBuilder().newDocument().createElement(name);
		} else {
			e = parent.getOwnerDocument().createElement(name);
			parent.appendChild(e);
		}
		return e;
	}

	/**
	 * Prints the error and returns null if the builder cannot be created.
	 */
	public static DocumentBuilder getDocumentBuilder() {
		if(builder==null) {
			try {
				builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			} catch(ParserConfigurationException e) {
				System.err.println(e.toString());
			}
		}
		return builder;
	}

	/**
	 * creates a child element of the parent and returns a wrapper for it
	 *
	 */
	public ElementWrapper createElementWrapper(String name, ElementWrapper parent) {
		return new ElementWrapper(createElement(name, parent));
	}
	
	/**
	 * appends the given element to the content of the element represented by this wrapper
	 *
	 */
	public void appendContentElement(Element element2) {
		getElement().appendChild(element2);
	}

	/**
	 * appends the string to the content of the element represented by this wrapper
	 *
	 */
	public void appendContent(String value) {
		element.appendChild(getElement().getOwnerDocument().createTextNode(value));
	}

	/**
	 * makes the element represented by this wrapper have no content
	 *
	 */
	public void deleteAllContent() {
		// The next sibling is read before n is removed, because a detached node has no siblings.
		for(Node n = getElement().getFirstChild(), next; n!=null; n=next) {
			next = n.getNextSibling();
			getElement().removeChild(n);
		}
	}

	/**
	 * returns an XML string representation of this wrapper
	 *
	 */
	public String toString() {
		try {
			StringWriter writer = new StringWriter();
			// transform2 writes no <?xml ...> declaration and reports failure by its return value,
			// which is ignored here.
			Misc.transform2(element, writer);
			writer.close();
			return writer.toString();
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}

	
}
