package de.belvotia.util;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * This class extends the default table model class defined in javax.swing
 * acccording to the needs of the application.
 */

public class ProfileTableModel extends AbstractTableModel implements TableModelListener {

    /**
     * Forwards events from a model this one listens to, unchanged, to its own listeners.
     */
    public void tableChanged(TableModelEvent e) {
        fireTableChanged(e);
    }

	protected ArrayList rows = new ArrayList();

	/**
	 * removes all rows without notifying listeners
	 *
	 */

	public void clearTable() {
		this.rows=new ArrayList();
	}

	//  ********************** public methods ***************************************

	public Object getValueAt(int nRow, int nCol) {
		return ((ArrayList)rows.get(nRow)).get(nCol);
	}

	public int getColumnCount() {
		// Three fixed columns, so each row list needs at least three values or getValueAt throws.
		return 3;
	}

	public int getRowCount() {
		return rows.size();
	}

	public String getColumnName(int nColumn) {
		switch(nColumn) {
			case 0: return "Sequence";
			case 1: return "Model";
			case 2: return "Score";
			// Not reached for the indexes 0 to 2 that getColumnCount allows.
			default: return "XXX";
		}
	}
	
	public void appendRow(Iterator it) {
		ArrayList l = new ArrayList();
		// Copies the iterator's values in order into one row and exhausts the iterator.
		for(; it.hasNext(); l.add(it.next()));
		rows.add(l);
		fireTableDataChanged();
	}

	public void clear() {
		// Like clearTable, this replaces the rows without telling listeners.
		rows=new ArrayList();
	}
}
