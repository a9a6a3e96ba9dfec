package com.zenletia.jpeerx;

/**
 * Objects which want to extend their search functionality should implement this
 * interface.
 */
public interface Searchable
{
	/**
	 * Enables to search an instance of a class implementing the Searchable
	 * interface. The result is, again, a Searchable object. The search is
	 * determined by parameter. The instance of
	 * DocumentCollection, which implements the Searchble interface,
	 * returns, for the query, the sub-collection of its own documents matching
	 * the query.
	 */
	DocumentCollection search(SearchQuery query);
}
