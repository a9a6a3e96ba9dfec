package com.zenletia.jpeerx;

import java.io.IOException;
import java.io.Reader;

/**
 * Gets all the data from its source and does something with it. Your subclass
 * has to override the encode method;
 */

public abstract class ReaderFilter extends Reader
{
	Reader sourceReader;
	/**
	 * Consructor
	 * @param sourceReader the source from which the text to be processed
	 */
	public ReaderFilter(Reader sourceReader)
	{
		this.sourceReader = sourceReader;
	}
	abstract char encode(char ch);
	int encode(int ch)
	{
		if (ch == -1)
		{
			return -1;
		}
		return encode((char) ch);
	}
	void encode(char[] chArray, int newDataLength)
	{
		for (int i = 0; i < newDataLength; i++)
		{
			chArray[i] = encode(chArray[i]);
		}
	}
	public void close() throws IOException
	{
		sourceReader.close();
	}
	public boolean markSupported()
	{
		return false;
	}
	public boolean ready() throws IOException
	{
		return sourceReader.ready();
	}
	public void reset() throws IOException
	{
		sourceReader.reset();
	}
	public long skip(long arg) throws IOException
	{
		return sourceReader.skip(arg);
	}
	public int read() throws IOException
	{
		return encode(sourceReader.read());
	}
	public int read(char[] buffer) throws IOException
	{
		int result = sourceReader.read(buffer);
		encode(buffer, result);
		return result;
	}
	public int read(char[] buffer, int off, int len) throws IOException
	{
		int result = sourceReader.read(buffer, off, len);
		for (int i = 0; i < result; i++)
		{
			buffer[off + i] = encode(buffer[off + i]);
		}
		return result;
	}
}
