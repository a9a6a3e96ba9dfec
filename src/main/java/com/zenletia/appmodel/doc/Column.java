package com.zenletia.appmodel.doc;

import com.zenletia.jpeer.Record;

/**
 * A column of a view, read from a record of the designer's columns record set. Missing record
 * fields read as "".
 */
public class Column {

	protected String name;
	protected String label;
	protected String value;

	public Column(Record r) {
		name = r.openFieldAsString("Name");
		label = r.openFieldAsString("Label");
		value = r.openFieldAsString("Value");
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	/** The cell value, a String Java expression. */
	public String getValue() {
		return value;
	}
}
