package com.zenletia.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads several XML documents, with raw content between them, from one stream (a socket).
 * <p>
 * read(char[], int, int), the method an XML parser uses, gives one document: it ends (-1) right
 * after the end tag of the root element, without reading ahead, so the parser's wait for the end
 * of input does not block. resurrect() then clears the end. After that, read() gives raw
 * characters as they come, which need not be well-formed XML (delta content), and
 * read(char[], int, int) gives the next document. Before resurrect(), both give -1.
 * <p>
 * close() does nothing, since parsers close their input when done; close(true) closes the
 * underlying stream.
 */
public class XMLStream extends Reader {
  // Where the scanner is, outside markup or inside one kind of it.
  protected static final int TEXT = 0;
  protected static final int OPEN = 1;       // after "<"
  protected static final int START_TAG = 2;  // "<name ..."
  protected static final int END_TAG = 3;    // "</name ..."
  protected static final int PI = 4;         // "<?...?>", the XML declaration too
  protected static final int DECL = 5;       // after "<!", kind not known yet
  protected static final int COMMENT = 6;    // "<!--...-->"
  protected static final int CDATA = 7;      // "<![CDATA[...]]>"
  protected static final int DOCTYPE = 8;    // "<!DOCTYPE ...>"

  protected Reader in;
  protected char[] buffer = new char[8192];
  protected int pos = 0;
  protected int count = 0;
  protected boolean ended = false;

  protected int state = TEXT;
  protected int depth = 0;
  protected char quote = 0;
  protected int brackets = 0;
  protected char last = 0;
  protected char beforeLast = 0;
  protected StringBuffer decl = new StringBuffer();

  protected XMLStream(Reader in) {
    this.in = in;
  }

  public static XMLStream newInstance(Reader in) {
    return new XMLStream(in);
  }

  /**
   * The stream is read as UTF-8.
   */
  public static XMLStream newInstance(InputStream in) throws IOException {
    return new XMLStream(new InputStreamReader(in, "UTF8"));
  }

  /**
   * Clears the end of the last document, so raw content and the next document can be read.
   */
  public void resurrect() {
    ended = false;
    state = TEXT;
    depth = 0;
  }

  /**
   * Raw content: the next char as it comes, or -1 at the end of the last document (until
   * resurrect()) or of the stream.
   */
  public int read() throws IOException {
    if (ended || !fill()) {
      return -1;
    }
    return buffer[pos++];
  }

  /**
   * Document content: at most len chars, stopping after the root element's end tag.
   */
  public int read(char[] cbuf, int off, int len) throws IOException {
    if (len == 0) {
      return 0;
    }
    if (ended || !fill()) {
      return -1;
    }
    int n = 0;
    while (n < len && pos < count && !ended) {
      char c = buffer[pos++];
      cbuf[off + n++] = c;
      ended = scan(c);
    }
    return n;
  }

  /**
   * Makes sure the buffer holds a char, blocking until one comes. False at the end of the stream.
   */
  protected boolean fill() throws IOException {
    if (pos < count) {
      return true;
    }
    int n = in.read(buffer, 0, buffer.length);
    if (n <= 0) {
      return false;
    }
    pos = 0;
    count = n;
    return true;
  }

  /**
   * Follows one char of a document. True when it closes the root element.
   */
  protected boolean scan(char c) {
    boolean rootEnd = false;
    switch (state) {
      case TEXT:
        if (c == '<') {
          state = OPEN;
        }
        break;
      case OPEN:
        if (c == '?') {
          state = PI;
        }
        else if (c == '!') {
          state = DECL;
          decl.setLength(0);
        }
        else if (c == '/') {
          state = END_TAG;
        }
        else {
          state = START_TAG;
          quote = 0;
        }
        break;
      case START_TAG:
        if (quote != 0) {
          if (c == quote) {
            quote = 0;
          }
        }
        else if (c == '"' || c == '\'') {
          quote = c;
        }
        else if (c == '>') {
          state = TEXT;
          // "<a/>" opens nothing; an empty root element is the whole document.
          if (last != '/') {
            depth++;
          }
          else if (depth == 0) {
            rootEnd = true;
          }
        }
        break;
      case END_TAG:
        if (c == '>') {
          state = TEXT;
          depth--;
          rootEnd = depth == 0;
        }
        break;
      case PI:
        if (c == '>' && last == '?') {
          state = TEXT;
        }
        break;
      case DECL:
        decl.append(c);
        String s = decl.toString();
        if (s.equals("--")) {
          state = COMMENT;
          c = 0;
        }
        else if (s.equals("[CDATA[")) {
          state = CDATA;
          c = 0;
        }
        else if (!"--".startsWith(s) && !"[CDATA[".startsWith(s)) {
          state = DOCTYPE;
          quote = 0;
          brackets = 0;
          return scan(c);
        }
        break;
      case COMMENT:
        if (c == '>' && last == '-' && beforeLast == '-') {
          state = TEXT;
        }
        break;
      case CDATA:
        if (c == '>' && last == ']' && beforeLast == ']') {
          state = TEXT;
        }
        break;
      case DOCTYPE:
        if (quote != 0) {
          if (c == quote) {
            quote = 0;
          }
        }
        else if (c == '"' || c == '\'') {
          quote = c;
        }
        else if (c == '[') {
          brackets++;
        }
        else if (c == ']') {
          brackets--;
        }
        else if (c == '>' && brackets == 0) {
          state = TEXT;
        }
        break;
    }
    // c was cleared where "<!--" or "<![CDATA[" ends, so "<!-->" does not end the comment.
    beforeLast = last;
    last = c;
    return rootEnd;
  }

  /**
   * Does nothing: a parser closes its input after each document.
   */
  public void close() {
  }

  /**
   * With closeSource true, closes the underlying stream; otherwise does nothing.
   */
  public void close(boolean closeSource) throws IOException {
    if (closeSource) {
      in.close();
    }
  }
}
