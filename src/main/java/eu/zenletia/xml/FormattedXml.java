/*
 * Serializes a DOM node to indented XML text, optionally preceded by an XML declaration. toString
 * resets the shared lastWasElement flag and recurses over the tree. The flag decides whether an
 * element starts on a new line, indented four spaces per depth, so text stays inline and an
 * element holding only text prints on one line.
 */
package eu.zenletia.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** Prints xml trees formatted */
public class FormattedXml {
  protected Node node;
  protected boolean lastWasElement;
  protected boolean withDeclaration;
  
  public FormattedXml(Node n) {
    // by default add the declaration
    this(n, true);
  }
  
  public FormattedXml(Node n, boolean declaration) {
    node = n;
    withDeclaration = declaration;
  }
  
  public String toString() {
    StringBuffer b = new StringBuffer();
    if(withDeclaration) {
      b.append("<?xml version=\"1.0\"?>\n");
    }
    // The flag is reset so that a repeated call formats the same way.
    lastWasElement = false;
    toString(node, 0, b);

    return b.toString();
  }
  
  protected StringBuffer toString(Node n, int indent, StringBuffer b) {
    if(n instanceof Document) {
      // Only the document's first child is printed.
      return toString(n.getFirstChild(), indent, b);
    } else if(n instanceof Element) {
      if(lastWasElement) {
        b.append('\n');
        addSpaces(b, indent * 4);
      }
      lastWasElement = true;

      b.append("<").append(n.getNodeName());
      // attributes
      NamedNodeMap atts = ((Element)n).getAttributes();
      for(int i=0; i<atts.getLength(); i++) {
        Node att = atts.item(i);
        b.append(' ').append(att.getNodeName()).append("=\"");
        encode(b, att.getNodeValue());
        b.append('"');
      }
      
      boolean firstChild = true;
      Node child = n.getFirstChild();
      
      if(child == null) {
        b.append("/>");
        return b;
      }
      
      b.append(">");
      boolean hasChildElements = false;
      while(child != null) {
        // Only a first child that is an element indents the closing tag; e.g. an element a holding
        // an empty b prints "<a>", a newline, four spaces, "<b/>", a newline, then "</a>".
        if(firstChild && child instanceof Element) {
          hasChildElements = true;
        }
        toString(child, indent + 1, b);
        child = child.getNextSibling();
        if(child == null && lastWasElement) {
          b.append('\n');
        }
        firstChild = false;
      }
      if(hasChildElements) {
        addSpaces(b, indent * 4);
      }
      b.append("</");
      
      encode(b, n.getNodeName());
      b.append('>');
      lastWasElement = true;
    } else {
      // Every non-element node, text included, writes just its escaped value and clears the flag.
      encode(b, n.getNodeValue());
      lastWasElement = false;
    }
    
    return b;
  }
  
  /**
   * Escapes &, <, > and "; a null value writes nothing.
   */
  protected void encode(StringBuffer b, String s) {
    if(s == null) {
      return;
    }
    for(int i=0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch(c) {
      case '&':
        b.append("&amp;");
        break;
      case '<':
        b.append("&lt;");
        break;
      case '>':
        b.append("&gt;");
        break;
      case '"':
        b.append("&quot;");
        break;
      default:
        b.append(c);
        break;
      }
    }
  }
  
  /**
   * Appends one space per recursive call, and a k of 0 or less adds nothing.
   */
  protected void addSpaces(StringBuffer b, int k) {
    if(k > 0) {
      b.append(' ');
      addSpaces(b, k-1);
    }
  }
  
}
