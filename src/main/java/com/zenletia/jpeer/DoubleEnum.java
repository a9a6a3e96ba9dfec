package com.zenletia.jpeer;

import java.util.Collections;
import java.util.Iterator;

/**
 * An enumeration of record IDs. The IDs may come as Double or as their text, as a record set
 * engine keeps them; openNext gives each as a Double.
 */
public class DoubleEnum {
	Iterator iterator;

	public DoubleEnum(Double id) {
		iterator = Collections.singleton(id).iterator();
	}

	public DoubleEnum(Iterator iterator) {
		this.iterator = iterator;
	}

	public DoubleEnum(Iterator iterator, int size) {
		this(iterator);
	}

	public boolean hasMore() {
		return iterator.hasNext();
	}

	public Double openNext() {
		Object o = iterator.next();
		return (o instanceof Double) ? (Double) o : new Double(o.toString());
	}
}
