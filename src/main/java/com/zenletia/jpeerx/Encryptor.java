package com.zenletia.jpeerx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * Gets all the data from its source and encrypts it. The encryption algorithm
 * is extremely simple, whenever you wish to change it, just override the
 * encode method.
 */
public class Encryptor extends ReaderFilter
{
	/**
	 * Consructor
	 * @param sourceReader the source from which the text to be encrypted is
	 * read
	 */
	public Encryptor(Reader sourceReader)
	{
		super(sourceReader);
	}
	char encode(char ch)
	{
		return (char) (ch ^ 0xFF);
	}
	public static void main(String[] args) throws IOException
	{
		Reader reader = new StringReader("Ahoj\nCiao");
		BufferedReader buffer = new BufferedReader(new Decryptor(new Encryptor(reader)));
		String s;
		while ((s = buffer.readLine()) != null)
		{
			System.out.println(s);
		}
	}
}
