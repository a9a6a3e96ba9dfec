/*
 * Reads characters one at a time from a Reader built over a stream, a string or a file, returning
 * -1 at the end, after close or on an error. One pushed-back value is returned before the next
 * read, and readArray drains the rest into a byte array.
 */
package com.zenletia.jpeer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * <code>InputStream</code> implementation.
 */
public class ByteInputStream {
	Reader reader;
	boolean closed = false;
	InputStream stream = null;
	/**
	 * -1 means nothing is pushed back, so pushing -1 has no effect.
	 */
	int pushed = -1;
	/**
	 * Set only by the file constructor.
	 */
	long length;

	public ByteInputStream() {
		reader = null;
	}

	/**
	 * Decodes the stream as UTF-8; if that encoding were unsupported, reader would stay null.
	 */
	public ByteInputStream(InputStream stream) {
		this.stream = stream;
		try {
			reader = new InputStreamReader(stream, "UTF8");
		} catch (UnsupportedEncodingException e) {
			System.err.println("Unsupported encoding");
		}
	}

	public ByteInputStream(String text) {
		reader = new BufferedReader(new StringReader(text));
	}
	
	/**
	 * Decodes with the platform default charset, unlike the InputStream constructor.
	 */
	public ByteInputStream(String fileName, boolean forReading) {
		try {
			// If opening fails, the error is printed and the stream reads as closed.
			length = new File(fileName).length();
			stream = new FileInputStream(fileName);
			reader = new BufferedReader(new InputStreamReader(stream));
		} catch (IOException e) {
			System.err.println("Error opening file " + fileName);
			closed = true;
		}
	}
	
	/**
	 * Reads until -1; each value is cast to byte, so characters above 255 keep only their low 8
	 * bits, e.g. 0x20AC becomes 0xAC.
	 */
	public byte[] readArray() {
		Vector bytes = new Vector();
		int data;
		while((data = readByte()) != -1) {
			bytes.addElement(new Integer(data));
		}
		byte[] array = new byte[bytes.size()];
		for(int i = 0; i < bytes.size(); i++) {
			array[i] = (byte)((Integer)bytes.elementAt(i)).intValue();
		}
		return array;
	}

	public void close() {
		try {
			if(reader != null)
				reader.close();
			// closed is set only if closing the reader succeeds.
			closed = true;
		} catch (IOException e) {
			System.err.println("Error closing file");
			e.printStackTrace();
		}
	}

	public int readByte() {
		if(closed)
			return -1;
		// A pushed value is returned once and then cleared.
		if(pushed != -1) {
			int ret = pushed;
			pushed = -1;
			return ret;
		}
		try {
			return reader.read();
		} catch (IOException e) {
			System.err.println("IO Error!");
			return -1;
		}
	}
	
	public void pushBack(int b) {
		pushed = b;
	}
}
