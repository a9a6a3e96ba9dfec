package com.zenletia.jam;

import com.zenletia.jpeer.Record;

/**
 * A superclass for all of the table constraints which are not subject to
 * optimization.
 */
public abstract class TableConstraintNoIndex extends TableConstraint
{
	/**
	 * A table constraint. 
	 */
	public abstract boolean conform(Record r);

	/**
	 * Final, so subclasses implement only the one-argument form. The index is ignored.
	 */
	public final boolean conform(Record r, TableIndex ti)
	{
		return conform(r);
	}
}
