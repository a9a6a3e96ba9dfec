package com.zenletia.jpeerx;

/**
 * The instances of this class can be used to convert the DataSource to a kind
 * of reader.
 *
 */

public class BufferedDataSource extends DataSource
{
	DataSource dataSource;
	/** Whether the last line ended with CR, so that a LF right after it ends that same line. */
	boolean afterCR = false;
	/**
	 * Constructor
	 *
	 * @param dataSource the data source to be wrapped
	 */
	public BufferedDataSource (DataSource dataSource)
	{
		this.dataSource = dataSource;
	}
	/**
	 * Same as super.
	 */
	public int getChar()
	{
		return dataSource.getChar();
	}
	/**
	 * Same as super.
	 */
	public boolean hasMore()
	{
		return dataSource.hasMore();
	}
	/**
	 * Reads line by line. The line seperators (CR, LF or CR LF) are discarded by this method.
	 */
	public String getLine()
	{
		if (!hasMore())
		{
			return null;
		}
		int ch = getChar();
		if (afterCR && ch == '\n')
		{
			ch = hasMore() ? getChar() : -1;
		}
		// -1: the source was closed while it was read
		if (ch == -1)
		{
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (; ch != '\n' && ch != '\r' && ch != -1; ch = getChar())
		{
			sb.append((char) ch);
			if (!hasMore())
			{
				break;
			}
		}
		afterCR = ch == '\r';
		return sb.toString();
	}
}
