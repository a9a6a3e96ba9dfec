/*
 * Converts text to and from a form in which '&' and every char above 0xff appear as entity
 * references, so the rest stays in the single-byte range.
 */
package de.belvotia.util;

public abstract class CodeConverter {

	/**
	 * Escapes '&' as &amp; and any char above 0xff as a decimal reference. For example, char 0x100
	 * becomes &#256;.
	 */
	public static String encode(String text) {
		char c;
		StringBuffer sb = new StringBuffer();

		for(int i = 0; i<text.length(); i++) {
			c = text.charAt(i);
			if(c=='&') {
				sb.append("&amp;");
			} else if(c>0xff) {
				sb.append("&#").append((int)c).append(';');
			} else {
				sb.append(c);
			}
		}

		return sb.toString();
	}

	/**
	 * Copies the text between '&' signs and replaces each reference after them. For example,
	 * "a&#256;b" appends "a", parses "256" up to the ';' to char 0x100, then resumes after the ';'
	 * to append "b".
	 */
	public static String decode(String text) {
		StringBuffer sb = new StringBuffer();
		int pos1 = 0;
		int pos = text.indexOf('&', pos1);

		while(pos!=-1) {
			sb.append(text.substring(pos1, pos));
			if(text.indexOf("amp;", pos)==pos+1) {
				sb.append('&');
				pos1=pos+5;
			} else if(text.charAt(pos+1)=='#') {
				int i = text.indexOf(';', pos);
				sb.append((char)Integer.parseInt(text.substring(pos+2, i)));
				pos1=i+1;
			} else {
				pos1=pos+1;
			}
			pos = text.indexOf('&', pos1);
		}
		sb.append(text.substring(pos1));

		return sb.toString();
	}

}
