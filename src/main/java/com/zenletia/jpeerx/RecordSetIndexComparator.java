package com.zenletia.jpeerx;

import com.zenletia.jpeer.Record;

import java.util.Comparator;

class RecordSetIndexComparator implements Comparator
{

	String field;

	public RecordSetIndexComparator(String field)
	{
		this.field = field;
	}

	public int compare(Object o1, Object o2)
	{
		Record r1 = (Record) o1;
		Record r2 = (Record) o2;
		int result = (r1.openFieldAsString(field)).compareTo(r2.openFieldAsString(field));
		// never report equality, so records with equal fields are all kept in the set
		if (result == 0)
			result = -1;
		return result;
	}
}
