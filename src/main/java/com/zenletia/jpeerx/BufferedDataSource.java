package com.zenletia.jpeerx;

/**
 * The instances of this class can be used to convert the DataSource to a kind
 * of reader.
 *
 */

public class BufferedDataSource extends DataSource
{
	DataSource dataSource;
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
	 * Reads line by line. The line seperators are discarded by this method.
	 */
	public String getLine()
	{
		if (!hasMore())
		{
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int ch = getChar(); ch != '\n' && ch != '\r'; ch = getChar())
		{
			sb.append((char) ch);
			if (!hasMore())
			{
				break;
			}
		}
		return sb.toString();
	}
}
