/*
 * Walks a component table by key and returns the component stored under each key, in Hashtable
 * order, which is not defined.
 */
package com.zenletia.jpeer;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 
 * the Component enumerator
 *
 */
public class ComponentEnum {
	Hashtable comps;
	Enumeration keys;
	
	public ComponentEnum(Hashtable comps) {
		this.comps = comps;
		keys = comps.keys();
	}
	
	public boolean hasMore() {
		return keys.hasMoreElements();
	}
	
	/**
	 * Fails if called after hasMore has returned false.
	 */
	public Component openNext() {
		String key = (String)keys.nextElement();
		return (Component)comps.get(key);
	}
}
