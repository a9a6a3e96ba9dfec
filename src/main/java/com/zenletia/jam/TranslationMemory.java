/*
 * Static translation table loaded once from "tme.xml" in the working directory. Only the entries
 * for the requested language are kept, and a platform-specific entry wins over the others. Until a
 * load succeeds, translate returns its input unchanged. Callers such as TableIndex and UIPopupMenu
 * pass display strings through translate.
 */
package com.zenletia.jam;

import com.zenletia.jpeer.Misc;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The translation memory class is a singleton.
 */
public class TranslationMemory
{
	protected final static String tmFile = "tme.xml";

	protected static HashMap map = new HashMap();
	protected static boolean loaded = false;
	protected static String language = "";

	/**
	 * Loads the translation memory for the specified language.
	 */
	public static void load(String language)
	{
		// Only a successful load sets loaded, so after an IOException a later call reads the file
		// again.
		if (loaded) return;
		try
		{
			String osName = System.getProperty("os.name");
			// "mac" or "win" from the OS name; any other OS keeps "?", which matches no context.
			String platform = "?";

			if (osName.startsWith("Mac"))     platform = "mac";
			if (osName.startsWith("Windows")) platform = "win";

			FileInputStream fis = new FileInputStream(tmFile);
			NodeList pairs = Misc.parseDocument(fis).getElementsByTagName("Pair");
			for(int i=0; i<pairs.getLength(); i++)
			{
				Element pair = (Element) pairs.item(i);
				String text = pair.getAttribute("Text");
				NodeList translations =
					pair.getElementsByTagName("Translation");
				for(int j=0; j<translations.getLength(); j++)
				{
					Element translation =
						(Element) translations.item(j);
					String lang =
						translation.getAttribute("Lang");
					if (!lang.equals(language)) continue;
					String transText =
						translation.getAttribute("Text");
					String context =
						translation.getAttribute("Context");
					// Each translation in the right language overwrites the last one, and the loop
					// stops at the first whose Context equals the platform; otherwise the last
					// match in the file is kept.
					map.put(text, transText);
					if (context == null) break;
					if (context.equals(platform)) break;
				}
			}
			TranslationMemory.language = language;
			loaded = true;
		}
		catch (IOException exception)
		{
			System.err.println("Translation memory cannot be loaded");
			exception.printStackTrace();
		}
	}

	public static String getLanguage()
	{
		return language;
	}

	/**
	 * Translates a text; if there is no translation for the whole text,
	 * only its first line is translated.
	 */
	public static String translate(String text)
	{
		// Before a successful load, every text is returned as is.
		if (!loaded) return text;
		String translation = (String) map.get(text);
		if (translation == null)
		{
			translation = text;
			// Fallback for multi-line text: if "A\nB" has no entry but "A" maps to "C", the result
			// is "C\nB"; the line break and everything after it are kept.
			int eol = text.indexOf('\n');
			if (eol != -1)
			{
				String subText = text.substring(0, eol);
				String localText = (String) map.get(subText);
				if (localText != null)
					translation = new StringBuffer().
					append(localText).
					append(text.substring(eol)).toString();
			}
		}
		return translation;
	}
}
