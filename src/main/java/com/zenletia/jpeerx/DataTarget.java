package com.zenletia.jpeerx;

/**
 * Contract of different types of writable files and streams.
 */

public abstract class DataTarget
{
	boolean closed = false;

	public abstract void write(int ch);

	/**
	 * Writing of data should be terminated by this method.
	 */

	public void close()
	{
		closed = true;
	}

	public boolean isClosed()
	{
		return closed;
	}
}
