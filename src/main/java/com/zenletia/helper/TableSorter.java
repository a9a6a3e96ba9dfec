package com.zenletia.helper;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.ixnorix.CEStringComparator;

/**
 * Shows the rows of a wrapped table model in sorted order. Rows are sorted by the column sorted
 * last, ties by the column sorted before it, and so on; rows still equal keep the model's
 * order. So sorting by "Time" and then by "Date" gives rows by date, and by time within a date.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener {
  protected TableModel model;
  /**
   * indexes[viewRow] is the model row shown there.
   */
  protected int[] indexes = new int[0];
  /**
   * The sort keys, the latest first: each an int[] {column, ascending ? 1 : 0}.
   */
  protected List sortingColumns = new ArrayList();
  /**
   * Column (Integer) to CEStringComparator sorting mode (Integer). Other columns sort in AUTO
   * mode.
   */
  protected Map sortTypes = new HashMap();

  public TableSorter(TableModel model) {
    this.model = model;
    model.addTableModelListener(this);
    restoreSort();
  }

  /**
   * Sets how a column's values compare, a CEStringComparator mode (1 NAMES, 2 DATE, 3 DATETIME,
   * 4 INTEGER, 5 DOUBLE, 6 AUTO). It counts from the next sort.
   */
  public void addSortType(int column, int sortType) {
    sortTypes.put(new Integer(column), new Integer(sortType));
  }

  /**
   * Makes the column the first sort key and sorts.
   */
  public void sortByColumn(int column, boolean ascending) {
    for (int i = 0; i < sortingColumns.size(); i++) {
      if (((int[]) sortingColumns.get(i))[0] == column) {
        sortingColumns.remove(i);
        break;
      }
    }
    sortingColumns.add(0, new int[] {column, ascending ? 1 : 0});
    restoreSort();
  }

  /**
   * Sorts the model's current rows again by the kept sort keys.
   */
  public void restoreSort() {
    sort();
    fireTableDataChanged();
  }

  protected void sort() {
    int n = model.getRowCount();
    final int k = sortingColumns.size();
    // The values are fetched once per row and key column, not once per comparison.
    final String[][] values = new String[k][n];
    final Comparator[] comparators = new Comparator[k];
    for (int j = 0; j < k; j++) {
      int[] key = (int[]) sortingColumns.get(j);
      Integer type = (Integer) sortTypes.get(new Integer(key[0]));
      CEStringComparator comp = new CEStringComparator(null,
        type != null ? type.intValue() : CEStringComparator.AUTO);
      comp.setDescending(key[1] == 0);
      comparators[j] = comp;
      for (int row = 0; row < n; row++) {
        Object value = model.getValueAt(row, key[0]);
        values[j][row] = value != null ? value.toString() : "";
      }
    }
    Integer[] rows = new Integer[n];
    for (int row = 0; row < n; row++) {
      rows[row] = new Integer(row);
    }
    Arrays.sort(rows, new Comparator() {
      public int compare(Object o1, Object o2) {
        int r1 = ((Integer) o1).intValue();
        int r2 = ((Integer) o2).intValue();
        for (int j = 0; j < k; j++) {
          int res = comparators[j].compare(values[j][r1], values[j][r2]);
          if (res != 0) {
            return res;
          }
        }
        return r1 - r2;
      }
    });
    indexes = new int[n];
    for (int row = 0; row < n; row++) {
      indexes[row] = rows[row].intValue();
    }
  }

  /**
   * A click on a column header sorts by that column, ascending; a click on the header of the
   * column sorted last reverses its order.
   */
  public void addMouseListenerToHeaderInTable(final JTable table) {
    table.getTableHeader().addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        int viewColumn = table.getColumnModel().getColumnIndexAtX(e.getX());
        int column = table.convertColumnIndexToModel(viewColumn);
        if (column == -1) {
          return;
        }
        boolean ascending = true;
        if (sortingColumns.size() > 0) {
          int[] first = (int[]) sortingColumns.get(0);
          if (first[0] == column) {
            ascending = first[1] == 0;
          }
        }
        sortByColumn(column, ascending);
      }
    });
  }

  /**
   * The model row shown at viewRow; -1 (no selection) stays -1.
   */
  public int whatRow(int viewRow) {
    if (viewRow < 0) {
      return viewRow;
    }
    checkModel();
    return indexes[viewRow];
  }

  /**
   * The view row that shows modelRow, or -1 if no row does.
   */
  public int reverseIndex(int modelRow) {
    checkModel();
    for (int i = 0; i < indexes.length; i++) {
      if (indexes[i] == modelRow) {
        return i;
      }
    }
    return -1;
  }

  /**
   * A change of the model sorts its rows again.
   */
  public void tableChanged(TableModelEvent e) {
    sort();
    if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
      fireTableStructureChanged();
    }
    else {
      fireTableDataChanged();
    }
  }

  /**
   * The model may change its row count without an event (DataViewerTableModel rebuilds its
   * index lazily); the rows are then sorted again.
   */
  protected void checkModel() {
    if (indexes.length != model.getRowCount()) {
      sort();
    }
  }

  public int getRowCount() {
    checkModel();
    return indexes.length;
  }

  public int getColumnCount() {
    return model.getColumnCount();
  }

  public String getColumnName(int column) {
    return model.getColumnName(column);
  }

  public Object getValueAt(int row, int column) {
    checkModel();
    return model.getValueAt(indexes[row], column);
  }
}
