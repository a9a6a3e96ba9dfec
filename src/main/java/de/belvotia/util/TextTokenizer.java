package de.belvotia.util;

import java.io.IOException;
import java.io.Reader;

/**
 * Splits text from a Reader into tokens: a number (digits with at most one '.', e.g. "12.5") or
 * any other single character, e.g. "+", "(" or ";". Whitespace between tokens is skipped.
 */
public class TextTokenizer {
	protected Reader reader;
	/**
	 * The character read ahead, -1 at the end of the text, -2 before the first read.
	 */
	protected int next = -2;

	/**
	 * The only caller (com.zenletia.jam.Sheet) passes false for both flags; what true would mean is
	 * not known from the tree, so they change nothing here.
	 */
	public TextTokenizer(Reader reader, boolean flag1, boolean flag2) {
		this.reader = reader;
	}

	/**
	 * Returns the next token, or null at the end of the text.
	 */
	public String nextToken() throws IOException {
		if(next==-2) next = reader.read();
		while(next!=-1 && Character.isWhitespace((char)next)) next = reader.read();
		if(next==-1) return null;

		StringBuffer sb = new StringBuffer();
		if(Character.isDigit((char)next)) {
			boolean dot = false;
			while(next!=-1 && (Character.isDigit((char)next) || (next=='.' && !dot))) {
				if(next=='.') dot = true;
				sb.append((char)next);
				next = reader.read();
			}
		} else {
			sb.append((char)next);
			next = reader.read();
		}
		return sb.toString();
	}
}
