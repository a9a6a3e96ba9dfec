package com.zenletia.jpeerx;

/**
 * A named member of a DocumentCollection. The collection keeps its documents
 * by name and asks each of them whether it matches a search query.
 */

public abstract class Document
{
	/**
	 * The name under which the document is kept in a collection.
	 */
	public abstract String getName();
	/**
	 * Returns true when this document matches the keywords of the query.
	 */
	public abstract boolean matches(SearchQuery query);
}
