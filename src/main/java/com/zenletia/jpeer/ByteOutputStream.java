/*
 * Writes single character values to a wrapped Writer and can copy a ByteInputStream into it until
 * that stream returns -1.
 */
package com.zenletia.jpeer;

import java.io.IOException;
import java.io.Writer;

/**
 * <code>OutputStream</code> implementation.
 */
public class ByteOutputStream {
	Writer writer;
	boolean closed = false;

	public ByteOutputStream(Writer writer) { 
		this.writer = writer;
	}

	public void close() {
		try {
			// An IOException from close is ignored and leaves closed false.
			writer.close();
			closed = true;
		} catch (IOException e) {
		}
	}

	public void writeByteInputStream(ByteInputStream is) throws IOException {
		int	data;
		while((data = is.readByte()) != -1) {
			write(data);
		}
	}

	public void write(int data) throws IOException {
		writer.write(data);
	}
}
