/*
 * Reads an XML file of event elements once, at construction, into a map from event name to
 * EventInfo that getEventInfo serves. Each event's redirect elements become that event's
 * result-to-page map. Parser and file errors pass to the caller, and the file is not read again
 * afterwards.
 */
package com.zenletia.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EventMapping {
  protected HashMap events = new HashMap();

  public EventMapping(String fileName) throws ParserConfigurationException, IOException, SAXException {
    InputStream fis = new FileInputStream(fileName);
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // External general and parameter entities are switched off, so the parser neither fetches nor
    // expands them.
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    DocumentBuilder builder = factory.newDocumentBuilder();
    Document doc = builder.parse(fis);
    fis.close();

    NodeList nlEvent = doc.getElementsByTagName("event");
    for (int i = 0; i < nlEvent.getLength(); i++) {
      Element elEvent = (Element) nlEvent.item(i);
      String name = elEvent.getAttribute("name");
      String handler = elEvent.getAttribute("handler");
      String clas = elEvent.getAttribute("class");
      HashMap redirect = new HashMap();

      // getElementsByTagName searches all descendants, so redirects nested deeper inside an event
      // count too; a repeated result keeps the last page.
      NodeList nlRedirect = elEvent.getElementsByTagName("redirect");
      for (int j = 0; j < nlRedirect.getLength(); j++) {
        Element elRedirect = (Element) nlRedirect.item(j);
        redirect.put(elRedirect.getAttribute("result"), elRedirect.getAttribute("page"));
      }
      EventInfo ei = new EventInfo(name, clas, handler, redirect);
      // A repeated event name replaces the earlier entry, so the last one in the file wins.
      events.put(name, ei);
    }
  }

  /**
   * Returns null for a name not found in the file.
   */
  public EventInfo getEventInfo(String name) {
    return (EventInfo) events.get(name);
  }
}
