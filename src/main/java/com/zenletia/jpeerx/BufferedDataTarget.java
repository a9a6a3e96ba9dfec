package com.zenletia.jpeerx;

/**
 * The instances of this class can be used to convert the DataTarget to a kind
 * of writer.
 *
 */

public class BufferedDataTarget extends DataTarget
{
	DataTarget dataTarget;
	/**
	 * Constructor
	 *
	 * @param dataTarget the data target to be wrapped
	 */
	public BufferedDataTarget (DataTarget dataTarget)
	{
		this.dataTarget = dataTarget;
	}
	/**
	 * Same as super.
	 */
	public void write(int ch)
	{
		dataTarget.write(ch);
	}
	/**
	 * Writes the string char by char. No line separator is added.
	 */
	public void write(String s)
	{
		for (int i = 0; i < s.length(); i++)
		{
			write(s.charAt(i));
		}
	}
	/**
	 * Closes the wrapped data target as well.
	 */
	public void close()
	{
		dataTarget.close();
		super.close();
	}
}
