/*
 * Holds one language code for the whole program, "de" by default, which NumberFormatter reads;
 * setLanguage accepts any string unchecked.
 */
package com.zenletia.helper;

/*
 * Supported languages: de (=default)
 */
public abstract class LocalSettings {
	protected static String lang = "de";
	
	public static void setLanguage(String lang) {
		LocalSettings.lang = lang;
	}
	
	public static String getLanguage() {
		return lang;
	}
}
