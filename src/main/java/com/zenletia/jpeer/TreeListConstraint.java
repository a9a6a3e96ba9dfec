/*
 * A table constraint tied to a TreeList; its conform traces the record's index and accepts every
 * record.
 */
package com.zenletia.jpeer;

import com.zenletia.jam.TableConstraint;
import com.zenletia.jam.TableIndex;

class TreeListConstraint extends TableConstraint {
	private final TreeList list;

	TreeListConstraint(TreeList list) {
		this.list = list;
	}

	public boolean conform(Record ar, TableIndex index) {
		int ri = index.getRecordIndex(ar);
		Misc.trace("RI: " + ri);
		return true;
	}
}
