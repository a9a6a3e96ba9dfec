/*
 * Copies a reader to a writer character by character on its own thread; transfer starts that
 * thread and returns at once. On success both ends are closed, while an IOException stops the
 * copy, is printed to standard error, and leaves them open.
 */
package com.zenletia.helper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

public class ReaderToWriter implements Runnable {
  Reader reader;
  Writer writer;

  public ReaderToWriter(Reader reader, Writer writer) {
    this.reader = reader;
    this.writer = writer;
  }

  public ReaderToWriter(Reader reader, OutputStream os) {
    // Wraps the stream with the platform default charset; closing this writer at the end also
    // closes the stream, here even System.out in main.
    this(reader, new OutputStreamWriter(os));
  }

  public void run() {
    try {
      for (int c = reader.read(); c != -1; c = reader.read()) {
        writer.write(c);
      }
      reader.close();
      writer.close();
    }
    catch (IOException e) {
      System.err.println("ReaderToWriter: " + e.toString());
    }
  }

  public static void transfer(Reader reader, Writer writer) {
    Thread t = new Thread(new ReaderToWriter(reader, writer));
    t.start();
  }

  public static void transfer(Reader reader, OutputStream os) {
    Thread t = new Thread(new ReaderToWriter(reader, os));
    t.start();
  }

  public static void main(String[] args) {
    String s = "";
    for (int i = 0; i < 200; i++) {
      s += "AAAAAAAAAA\n";
    }
    transfer(new StringReader(s), System.out);
  }
}
