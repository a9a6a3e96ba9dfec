/*
 * Checks Encoder's wire form against hand-worked strings, NumberFormatter's thousands grouping
 * under the default and an English language, and quote escaping in FormattedXml attributes.
 */
package com.zenletia.helper;

import static org.junit.Assert.assertEquals;

import eu.zenletia.xml.FormattedXml;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EncoderTest {
  @Test
  public void encodeThenDecodeGivesTextBack() {
    String text = "<a x=\"\u00e9\">[1]\u20ac</a>\r\nb";
    String wire = Encoder.encode(text);
    // chars >= 128 and '[' become [code]; '\r' is dropped
    assertEquals("<a x=\"[233]\">[91]1][8364]</a>\nb", wire);
    // Decoding restores each [code] to its character, but the dropped '\r' does not come back. A
    // literal [13] in wire text decodes to a line feed.
    assertEquals("<a x=\"\u00e9\">[1]\u20ac</a>\nb", Encoder.decode(wire));
    assertEquals("a\nb", Encoder.decode("a[13]b"));
  }

  @Test
  public void decodeTurnsABadCodeIntoQuestionMark() {
    // A code that is not a number becomes a single '?', brackets included.
    assertEquals("a?b", Encoder.decode("a[x]b"));
  }

  @Test
  public void removeLineBreaksDropsCrAndLf() {
    assertEquals("abc", Encoder.removeLineBreaks("a\r\nb\nc"));
  }

  @Test
  public void numberFormatterGroupsThousandsForGerman() {
    // Digits are grouped in threes from the right with an apostrophe, and the minus sign is not
    // counted, so -123 stays as it is. Text with a non-digit, such as 12a, comes back unchanged.
    assertEquals("1'234'567", NumberFormatter.format(1234567));
    assertEquals("-1'234", NumberFormatter.formatInteger("-1234"));
    assertEquals("-123", NumberFormatter.format(-123));
    assertEquals("-123'456", NumberFormatter.format(-123456));
    assertEquals("12a", NumberFormatter.formatInteger("12a"));
    // The language is set through static calls, so it is restored in finally. Under en, no
    // separator is inserted.
    String lang = LocalSettings.getLanguage();
    try {
      LocalSettings.setLanguage("en");
      assertEquals("1234567", NumberFormatter.format(1234567));
    } finally {
      LocalSettings.setLanguage(lang);
    }
  }

  @Test
  public void formattedXmlEscapesAQuoteInAnAttribute() throws Exception {
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element note = doc.createElement("Note");
    note.setAttribute("Text", "say \"hi\" & go");
    doc.appendChild(note);
    assertEquals("<Note Text=\"say &quot;hi&quot; &amp; go\"/>", new FormattedXml(doc, false).toString());
  }
}
