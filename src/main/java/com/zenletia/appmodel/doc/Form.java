package com.zenletia.appmodel.doc;

import com.zenletia.jpeer.Record;

import java.util.Iterator;
import java.util.List;

/**
 * A form of a document application, read from a record of the designer's forms record set.
 */
public class Form {

	protected String name;
	protected List fields;

	/** fields: the form's com.zenletia.appmodel.doc.Field objects, in order. */
	public Form(Record r, List fields) {
		name = r.openFieldAsString("Name");
		this.fields = fields;
	}

	public String getName() {
		return name;
	}

	/** Iterator of Field, in field order; a fresh one on every call. */
	public Iterator getFields() {
		return fields.iterator();
	}
}
