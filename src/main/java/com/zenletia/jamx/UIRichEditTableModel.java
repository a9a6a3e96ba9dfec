/*
 * Fixed table model of two rows and two columns in which each cell shows its own position. For
 * example, row 1, column 0 reads "1:0". Values are built anew on each call.
 */
package com.zenletia.jamx;

import javax.swing.table.AbstractTableModel;

class UIRichEditTableModel extends AbstractTableModel {

	private final UIRichEdit owner;

	/**
	 * Constructor for UIRichEditTableModel.
	 */
	UIRichEditTableModel(UIRichEdit owner) {
		super();
		this.owner = owner;
	}

	/**
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	public int getRowCount() {
		return 2;
	}

	/**
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount() {
		return 2;
	}

	/**
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		return rowIndex + ":" + columnIndex;
	}

}
