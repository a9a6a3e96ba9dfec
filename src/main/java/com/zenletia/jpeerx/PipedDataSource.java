package com.zenletia.jpeerx;

/**
 * If there is a need to convert an output stream to input stream in the
 * producer-consumer pattern, the instances of this class can be used.
 */

public class PipedDataSource extends DataSource
{
	boolean closed = false;
	PipedChar firstChar;
	PipedChar lastChar;
	synchronized void close()
	{
		closed = true;
		notifyAll();
	}
	synchronized void addChar(int ch)
	{
		PipedChar pch = new PipedChar(ch);
		if (firstChar == null)
		{
			lastChar = pch;
			firstChar = pch;
		}
		else
		{
			lastChar.next = pch;
			lastChar = pch;
		}
		notifyAll();
	}
	/**
	 * Same as super. When all data from the data source was read and the close
	 * method was called, returns -1; until then waits for the producer's data.
	 */
	public synchronized int getChar()
	{
		if (closed && firstChar == null)
		{
			return -1;
		}
		while (firstChar == null)
		{
			// a close during the wait ends it
			if (closed)
			{
				return -1;
			}
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
			}
		}
		int ch = firstChar.ch;
		firstChar = firstChar.next;
		return ch;
	}
	/**
	 * Same as super.
	 */
	public synchronized boolean hasMore()
	{
		return !closed || firstChar != null;
	}
	
	/**
	 * Single queued character, linked to the next one.
	 */
	static class PipedChar
	{
		int ch;
		PipedChar next;
		PipedChar(int ch)
		{
			this.ch = ch;
		}
	}
}
