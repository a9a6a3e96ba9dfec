package de.belvotia.util;

public abstract class TranslationMemory
{
	/**
	 * Returns the input string unchanged.
	 */
	public static String translate(String s)
	{
		//Here would be the great translation
		return s;
	}
}
