/*
 * Iterates strings from either a wrapped Enumeration or a single value, behind one
 * hasMore/openNext pair.
 */
package com.zenletia.jpeer;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Enumeration of strings.
 */
public class BSTREnum {
	Enumeration enumeration;
	Vector vector;
	int pos = 0;
	/**
	 * True when reading from enumeration; false when reading the one-element vector with pos as
	 * cursor.
	 */
	boolean inEnum;
	
	public BSTREnum(Enumeration enumeration) {
		this.enumeration = enumeration;
		inEnum = true;
	}
	
	public BSTREnum(String value) {
		vector = new Vector();
		vector.addElement(value);
		inEnum = false;
	}
	
	public boolean hasMore() {
		if(inEnum)
			return enumeration.hasMoreElements();
		else
			return pos < vector.size();
	}
	
	public String openNext() {
		if(inEnum)
			return (String)enumeration.nextElement();
		else
			return (String)vector.elementAt(pos++);
	}
}
