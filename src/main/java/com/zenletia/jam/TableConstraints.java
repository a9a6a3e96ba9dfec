package com.zenletia.jam;

import com.zenletia.jpeer.Record;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class defines constraints for the table. This implementation is the
 * logical "AND" of the given constraints.
 * @see TableConstraintOr
 */
public class TableConstraints extends TableConstraint
{
	/**
	 * An equal constraint added twice is kept once, and the evaluation order is unspecified.
	 */
	protected Set constraints;

	public TableConstraints() { constraints = new HashSet(); }

	/**
	 * Adds a new constraint.
	 */
	public void add(TableConstraint t) { constraints.add(t); }

	/**
	 * All members must match, stopping at the first failure. An empty set matches every record.
	 */
	public boolean conform(Record r, TableIndex ti)
	{
		Iterator it = constraints.iterator();
		while (it.hasNext())
		{
			TableConstraint t = (TableConstraint) it.next();
			if (!t.conform(r, ti)) return false;
		}
		return true;
	}
}
