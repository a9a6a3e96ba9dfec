package com.zenletia.jpeerx;

import java.io.Reader;

/**
 * Gets all the data from its source and decrypts it. The encryption algorithm
 * is extremely simple, whenever you wish to change it, just override the
 * encode method.
 */

public class Decryptor extends ReaderFilter
{
	/**
	 * Consructor
	 * @param sourceReader the source from which the text to be decrypted is
	 * read
	 */
	public Decryptor(Reader sourceReader)
	{
		super(sourceReader);
	}
	char encode(char ch)
	{
		return (char) (ch ^ 0xFF);
	}
}
