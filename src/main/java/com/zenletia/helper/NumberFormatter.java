/*
 * Formats integers for the current language: under "de" digits are grouped in threes with
 * apostrophes, otherwise the plain number is returned.
 */
package com.zenletia.helper;

public abstract class NumberFormatter {
	public static String formatInteger(String s) {
		try {
			// Text that is not an integer comes back unchanged.
			return format(Integer.parseInt(s));
		}
		catch (NumberFormatException nfe) {
			return s;
		}
	}
	
	public static String format(int i) {
		String s = String.valueOf(i);
		if (LocalSettings.getLanguage().equals("de")) {
			// The minus sign is kept apart, so only digits are grouped.
			String sign = i < 0 ? "-" : "";
			s = s.substring(sign.length());
			String result = "";
			// For -1234567 the digits "1234567" give "'567", then "'234", leaving "1", so the
			// result is "-1'234'567".
			while (s.length() > 3) {
				result = "'" + s.substring(s.length() - 3) + result;
				s = s.substring(0, s.length() - 3);
			}
			result = sign + s + result;
			
			return result;
		}
		
		return s;
	}
	
	public static void main(String[] args) {
		System.out.println(format(1234567));
	}
}
