package com.zenletia.helper;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLStreamTest {
  static Document parse(Reader r) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(r));
  }

  static String readRaw(Reader r, int size) throws Exception {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < size; i++) {
      sb.append((char) r.read());
    }
    return sb.toString();
  }

  @Test
  public void twoDocumentsThenRawContent() throws Exception {
    String content = "Hello <b>\u00e4</b> World";
    String data = "<?xml version=\"1.0\"?><Header Type=\"0\" Size=\"" + content.length() + "\">"
      + "<Receivers><Member ID=\"1.5\"/></Receivers></Header>"
      + "<?xml version=\"1.0\"?><Footer SenderID=\"7\"/>" + content;
    XMLStream xs = XMLStream.newInstance(new ByteArrayInputStream(data.getBytes("UTF8")));

    Document header = parse(xs);
    assertEquals("1.5", ((org.w3c.dom.Element) header.getElementsByTagName("Member").item(0))
      .getAttribute("ID"));
    xs.resurrect();
    Document footer = parse(xs);
    assertEquals("7", footer.getDocumentElement().getAttribute("SenderID"));
    xs.resurrect();
    int size = Integer.parseInt(header.getDocumentElement().getAttribute("Size"));
    assertEquals(content, readRaw(xs, size));
    assertEquals(-1, xs.read());
  }

  @Test
  public void rawContentBetweenDocumentsNeedNotBeXml() throws Exception {
    XMLStream xs = XMLStream.newInstance(new StringReader(
      "<Header/>x</y><z<Accepted/>"));
    assertEquals("Header", parse(xs).getDocumentElement().getNodeName());
    // Until resurrect the stream stays at its end, for raw reads too.
    assertEquals(-1, xs.read());
    xs.resurrect();
    assertEquals("x</y><z", readRaw(xs, 7));
    assertEquals("Accepted", parse(xs).getDocumentElement().getNodeName());
  }

  @Test
  public void markupInsideTheRootDoesNotEndIt() throws Exception {
    String doc = "<!DOCTYPE R [<!ENTITY e \"<S/>\">]><R a=\"/>\" b='R>'><!-- </R> -->"
      + "<![CDATA[</R>]]><?pi </R>?><S/><S></S>&e;</R>";
    XMLStream xs = XMLStream.newInstance(new StringReader(doc + "rest"));
    Document d = parse(xs);
    assertEquals("/>", d.getDocumentElement().getAttribute("a"));
    assertEquals(3, d.getElementsByTagName("S").getLength());
    xs.resurrect();
    assertEquals("rest", readRaw(xs, 4));
  }
}
