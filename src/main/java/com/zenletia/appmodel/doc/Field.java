package com.zenletia.appmodel.doc;

import com.zenletia.jpeer.Record;

/**
 * A field of a form, read from a record of the designer's fields record set. Missing record
 * fields read as "". The expressions (default value, hide-when, all-values) are Java source text
 * and are returned as written.
 */
public class Field {

	protected String name;
	protected String label;
	protected String type;
	protected int height;
	protected String connection;
	protected String hideWhen;
	protected String defaultValue;
	protected String allValues;

	public Field(Record r) {
		name = r.openFieldAsString("Name");
		label = r.openFieldAsString("Label");
		type = r.openFieldAsString("Type");
		// openFieldAsDouble gives 0 for an empty or unreadable height.
		height = r.openFieldAsDouble("Height").intValue();
		connection = r.openFieldAsString("Connection");
		hideWhen = r.openFieldAsString("HideWhen");
		defaultValue = r.openFieldAsString("DefaultValue");
		allValues = r.openFieldAsString("AllValues");
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	/** One of the designer's type names, e.g. "text" or "combo box". */
	public String getType() {
		return type;
	}

	/** The height in pixels; 0 when none was given. */
	public int getHeight() {
		return height;
	}

	/** The name of another field of the same form, or "". */
	public String getConnection() {
		return connection;
	}

	public String getHideWhen() {
		return hideWhen;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getAllValues() {
		return allValues;
	}
}
