package com.zenletia.jam;

import com.zenletia.jpeer.Record;

import java.util.HashSet;
import java.util.Set;

/**
 * This class defines a constraint on the IDs of the records.
 */
public class TableConstraintSpecifiedIDs extends TableConstraintNoIndex
{
	protected Set ids;

	/**
	 * Constructor.
	 */
	public TableConstraintSpecifiedIDs() { this(new HashSet()); }

	/**
	 * Constructor.
	 */
	public TableConstraintSpecifiedIDs(Set ids) { this.ids = ids; }

	/**
	 * Adds a new id to the list.
	 */
	public void add(Double id) { ids.add(id); }

	/**
	 * Determines whether the record with id belongs to the table.
	 */
	public boolean conform(Record r)
	{
		// Matches by Double equality, so the ID 3.0 matches only an entry of 3.0.
		Double id = r.getRecordID();
		return ids.contains(id);
	}
}
