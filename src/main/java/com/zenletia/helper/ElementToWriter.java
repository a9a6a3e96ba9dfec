/*
 * Serializes a DOM element as XML text, without the XML declaration, to a writer on a new thread.
 * transfer returns as soon as the thread starts, so the caller gets no signal when writing ends,
 * and any failure is only printed to standard error.
 */
package com.zenletia.helper;

import com.zenletia.jpeer.Misc;

import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

public class ElementToWriter implements Runnable {
  Element element;
  Writer writer;

  public ElementToWriter(Element element, Writer writer) {
    this.element = element;
    this.writer = writer;
  }

  public static void transfer(Element element, Writer writer) {
    Thread t = new Thread(new ElementToWriter(element, writer));
    t.start();
  }

  public void run() {
    try {
      Transformer tr = Misc.getTransformer();
      tr.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      tr.transform(new DOMSource(element), new StreamResult(writer));
    }
    catch (Exception e) {
      System.err.println("ElementToWriter: " + e.toString());
    }
  }
}
