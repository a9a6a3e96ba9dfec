package com.zenletia.jam;

import com.zenletia.jpeer.Record;

/**
 * A class which defines a constraint on records for which one field is
 * equal to a certain value.
 */
public class TableConstraintEquality extends TableConstraintNoIndex
{
	protected String field;
	protected String value;

	/**
	 * Sets field and value.
	 */
	public TableConstraintEquality(String field, String value)
	{
		this.field = field;
		this.value = value;
	}

	/**
	 * Determines whether the record contains the field with specifed value.
	 */
	public boolean conform(Record record)
	{
		// A missing field never matches. The comparison is exact and case-sensitive, and a null
		// value throws NullPointerException.
		return record.hasField(field) &&
		value.equals(record.openFieldAsString(field));
	}
}
