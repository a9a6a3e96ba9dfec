/*
 * Converts a string between code sets chosen by the int constants. Only the WIN1250-to-XML pair is
 * implemented: it turns ß and ü into XML entities and copies every other character. The result is
 * computed on the first toString call and kept in targetText.
 */
package com.zenletia.jpeerx;

public class CodeConverter
{

	public static final int WIN1250 = 1;
	public static final int ISO88592 = 2;
	public static final int UTF8 = 3;
	public static final int XML = 4;

	String sourceText;
	String targetText;

	int sourceSet;
	int targetSet;

	public CodeConverter(String sourceText, int sourceSet, int targetSet)
	{
		this.sourceText = sourceText;
		this.sourceSet = sourceSet;
		this.targetSet = targetSet;
	}

	public String toString()
	{
		if (sourceSet == WIN1250 && targetSet == XML)
		{
			return toString_WIN_XML();
		}
		// Any other pair of code sets returns this XML comment instead of throwing.
		return "<!-- CODE SET NOT SUPPORTED -->";
	}

	String toString_WIN_XML()
	{
		if (targetText == null)
		{
			StringBuffer sb = new StringBuffer();

			for (int i = 0; i < sourceText.length(); i++)
			{
				char ch = sourceText.charAt(i);
				switch (ch)
				{
					case 'ß' :
						sb.append("&szlig;");
						break;
					case 'ü' :
						sb.append("&uuml;");
						break;
					default :
						sb.append(ch);
						break;
				}
			}
			targetText = sb.toString();
		}
		return targetText;
	}
	public static void main(String[] arg)
	{
		System.out.println(new CodeConverter("Tür Straße", CodeConverter.WIN1250, CodeConverter.XML).toString());
	}
}
