package com.zenletia.jpeerx;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This is kind of a wide paket, where named keywords are kept. For an example,
 * an user searching a collection with this query can add the keywords car,
 * red, sportive.
 */
public class SearchQuery
{
	Set keywords = new HashSet();
	/**
	 * The inserted argument is a single well-formatted keyword.
	 */
	public void addKeyword(String keyword)
	{
		keywords.add(keyword);
	}
	/**
	 * Returns iterator to the set of inserted keywords.
	 */
	public Iterator getKeywords()
	{
		return keywords.iterator();
	}
}
