package com.zenletia.jam;

import com.zenletia.jpeer.Record;

import org.ixnorix.CEStringComparator;

/**
 * A class which defines a constraint on records for which one field has a
 * certain substring.
 */
public class TableConstraintSubstring extends TableConstraintNoIndex
{
	protected String field;
	protected String value;
	protected boolean caseInsensitive;
	protected boolean ascii;

	/**
	 * Sets field and value.
	 */
	public TableConstraintSubstring(String field, String value)
	{
		this(field, value, false, false);
	}

	/**
	 * Sets the field and value.
	 * @param caseInsensitive Whether we consider case.
	 * @param ascii Whether we consider diacritical marks.
	 */
	public TableConstraintSubstring(String field, String value,
	boolean caseInsensitive, boolean ascii)
	{
		// The pattern is normalized once here. conform() applies the same steps to each field
		// value, so with caseInsensitive, "ABC" matches a field "xabcx".
		if (caseInsensitive)
			value = CEStringComparator.toLowerCase(value);
		if (ascii)
			value = CEStringComparator.toAscii(value);
		this.field = field;
		this.value = value;
		this.caseInsensitive = caseInsensitive;
		this.ascii = ascii;
	}

	/**
	 * Determines whether the record contains the field with specifed substring.
	 */
	public boolean conform(Record record)
	{
		if (!record.hasField(field)) return false;
		String s = record.openFieldAsString(field);
		if (caseInsensitive)
			s = CEStringComparator.toLowerCase(s);
		if (ascii)
			s = CEStringComparator.toAscii(s);
		// An empty pattern matches every record that has the field. A null field value throws
		// NullPointerException.
		return s.indexOf(value) != -1;
	}
}
