package com.zenletia.appmodel;

import java.util.List;
import java.util.Iterator;

/**
 * A document application: its forms (each with its fields) and its views (each with its
 * columns). Every call returns a fresh iterator, so the model can be walked many times.
 */
public class DocApplicationModel implements ApplicationModel {

	protected List forms;
	protected List views;

	DocApplicationModel(List forms, List views) {
		this.forms = forms;
		this.views = views;
	}

	/** Iterator of com.zenletia.appmodel.doc.Form, sorted by name. */
	public Iterator getForms() {
		return forms.iterator();
	}

	/** Iterator of com.zenletia.appmodel.doc.View, sorted by name. */
	public Iterator getViews() {
		return views.iterator();
	}
}
