/*
 * Checks that Encryptor XORs each character with 0xFF and that a Decryptor over an Encryptor gives
 * the text back unchanged. It also checks that CodeConverter turns umlauts into XML entities for
 * one source code set and returns a marker comment for another.
 */
package com.zenletia.jpeerx;

import static org.junit.Assert.assertEquals;

import java.io.Reader;
import java.io.StringReader;

import org.junit.Test;

public class CipherTest {
  /**
   * Reads in chunks of at most four chars and appends only the n chars each read returned. For
   * example, 10 chars come back as 4, 4 and 2, and then -1 ends the loop.
   */
  static String readAll(Reader r) throws Exception {
    StringBuffer sb = new StringBuffer();
    char[] buf = new char[4];
    for (int n = r.read(buf, 0, buf.length); n != -1; n = r.read(buf, 0, buf.length)) {
      sb.append(buf, 0, n);
    }
    return sb.toString();
  }

  @Test
  public void encryptThenDecryptGivesTextBack() throws Exception {
    String text = "Ahoj\nCiao Stra\u00dfe \u20ac";
    // each char is XORed with 0xFF
    assertEquals('A' ^ 0xFF, new Encryptor(new StringReader(text)).read());
    // The text includes a newline and chars outside ASCII, so the round trip covers more than
    // plain letters.
    assertEquals(text, readAll(new Decryptor(new Encryptor(new StringReader(text)))));
  }

  @Test
  public void codeConverterEscapesUmlautsForXmlOnly() {
    assertEquals("T&uuml;r Stra&szlig;e",
      new CodeConverter("T\u00fcr Stra\u00dfe", CodeConverter.WIN1250, CodeConverter.XML).toString());
    // With UTF8 as the source set, the converter does no escaping and the whole result is this
    // marker.
    assertEquals("<!-- CODE SET NOT SUPPORTED -->",
      new CodeConverter("T\u00fcr", CodeConverter.UTF8, CodeConverter.XML).toString());
  }
}
