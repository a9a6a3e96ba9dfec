package com.zenletia.jam;

import com.zenletia.jpeer.Record;

/**
 * A superclass for all of the table constraints.
 */
public abstract class TableConstraint
{
	/**
	 * A table constraint. 
	 */
	public abstract boolean conform(Record r, TableIndex ti);
}
