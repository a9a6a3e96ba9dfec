package com.zenletia.jpeer;

/**
 * <code>InputStream</code> implementation
 * based on array of bytes.
 */
public class ByteInputStreamFromArray extends ByteInputStream {
	byte[] bytes;
	int pos = 0;

	public ByteInputStreamFromArray(byte[] bytes) {
		this.bytes = bytes;
	}

	/**
	 * Returns the backing array itself, whatever has been read.
	 */
	public byte[] readArray() {
		return bytes;
	}

	public int readByte() {
		// After close, or with a value pushed back, the base class answers as for any stream.
		if(closed || pushed != -1)
			return super.readByte();
		if(pos >= bytes.length)
			return -1;
		// The cast to char widens negative bytes, so byte -1 gives 65535, never the end marker -1.
		return (char)bytes[pos++];
	}

	public void close() {
		closed = true;
	}
}
