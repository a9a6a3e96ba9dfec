/*
 * Hands out Tool objects one at a time, either every value of a Hashtable or a single Tool; call
 * hasMore before each openNext.
 */
package com.zenletia.jpeer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ToolEnum {
	/**
	 * True walks the Hashtable's keys; false walks vector with pos.
	 */
	boolean inEnum;
	Enumeration keys;
	int pos = 0;
	Hashtable ht;
	Vector vector;

	public ToolEnum(Hashtable ht) {
		keys = ht.keys();
		inEnum = true;
		this.ht = ht;
	}

	public ToolEnum(Tool tool) {
		vector = new Vector();
		vector.addElement(tool);
		inEnum = false;
	}

	public boolean hasMore() {
		if (inEnum) {
			return keys.hasMoreElements();
		} else {
			if (pos < vector.size())
				return true;
			else
				return false;
		}
	}

	public Tool openNext() {
		if (inEnum) {
			String key = (String) keys.nextElement();
			return (Tool) ht.get(key);
		} else {
			return (Tool) vector.elementAt(pos++);
		}
	}
}
