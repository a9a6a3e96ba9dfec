package com.zenletia.jpeerx;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The document collection is searchable itself, the search returns the
 * sub-collection matching the query.
 */

public class DocumentCollection implements Searchable
{
	HashMap documents = new HashMap();
	/**
	 * Inserts a document into this collection.
	 */
	public void addDocument(Document document)
	{
		documents.put(document.getName(), document);
	}
	/**
	 * Same as super.
	 */
	public DocumentCollection search(SearchQuery query)
	{
		Iterator iter = documents.values().iterator();
		Document document;
		DocumentCollection result = new DocumentCollection();
		while (iter.hasNext())
		{
			document = (Document) iter.next();
			if (document.matches(query))
			{
				result.addDocument(document);
			}
		}
		return result;
	}
}
