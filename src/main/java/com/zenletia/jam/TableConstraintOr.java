package com.zenletia.jam;

import com.zenletia.jpeer.Record;

import java.util.HashSet;
import java.util.Iterator;

/**
 * This class defines constraints for the table. This implementation is the
 * logical "OR" of the given constraints.
 * @see TableConstraints
 */
public class TableConstraintOr extends TableConstraint
{
	/**
	 * A HashSet, so adding an equal constraint twice keeps one copy and the evaluation order is
	 * unspecified.
	 */
	protected HashSet constraints;

	public TableConstraintOr() { constraints = new HashSet(); }

	/**
	 * Adds a new constraint.
	 */
	public void add(TableConstraint constraint)
	{
		constraints.add(constraint);
	}

	/**
	 * True if any member matches, stopping at the first match. An empty set matches nothing.
	 */
	public boolean conform(Record r, TableIndex ti)
	{
		Iterator it = constraints.iterator();
		while (it.hasNext())
		{
			TableConstraint t = (TableConstraint) it.next();
			if (t.conform(r, ti)) return true;
		}
		return false;
	}
}
