/*
 * Walks the components of a name-keyed Hashtable one by one, enumerating its keys and looking each
 * value up.
 */
package de.belvotia.util;

import java.util.Enumeration;
import java.util.Hashtable;

public class ComponentEnum {

	Hashtable comps;
	Enumeration keys;

	public ComponentEnum(Hashtable htable) {
		comps = htable;
		keys = htable.keys();
	}

	public boolean hasMore() {
		return keys.hasMoreElements();
	}

	public Component openNext() {
		String s = (String)keys.nextElement();
		return (Component)comps.get(s);
	}
}
