package com.zenletia.appmodel.doc;

import com.zenletia.jpeer.Record;

import java.util.Iterator;
import java.util.List;

/**
 * A view of a document application, read from a record of the designer's views record set.
 * Missing record fields read as "".
 */
public class View {

	protected String name;
	protected String access;
	protected String showWhen;
	protected String defaultForm;
	protected List columns;

	/** columns: the view's com.zenletia.appmodel.doc.Column objects, in order. */
	public View(Record r, List columns) {
		name = r.openFieldAsString("Name");
		access = r.openFieldAsString("Access");
		showWhen = r.openFieldAsString("ShowWhen");
		defaultForm = r.openFieldAsString("DefaultForm");
		this.columns = columns;
	}

	public String getName() {
		return name;
	}

	/** The roles allowed to see the view, as a list string; "" for everybody. */
	public String getAccess() {
		return access;
	}

	/** Iterator of Column, in column order; a fresh one on every call. */
	public Iterator getColumns() {
		return columns.iterator();
	}

	/** The row filter, a boolean Java expression. */
	public String getShowWhen() {
		return showWhen;
	}

	/** The name of the form that the view's New button opens. */
	public String getDefaultForm() {
		return defaultForm;
	}
}
