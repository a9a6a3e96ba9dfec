/*
 * Shows a Sheet model as a scrollable Swing JTable and keeps the two in step. Cell text starting
 * with "=" is displayed as the sheet's computed value. Column resizes go back to the sheet as a
 * full array of widths, and user edits go back through sheetChanged. Writes made through
 * setValueAt raise myChange, so the model listener does not send them back to the sheet.
 */
package com.zenletia.jam;

import com.zenletia.jpeer.UIComponent;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;

public class UISheet extends UIComponent {
	/**
	 * Default column size.
	 */
	protected static final int COLUMN_WIDTH = 100;
	/**
	 * Model.
	 */
	protected Sheet sheet;
	/**
	 * JTable.
	 */
	protected JTable table;
	/**
	 * Was sheet modified by this UI component.
	 */
	protected boolean myChange = false;
	
	/**
	 * Set up the sheet.
	 * @param sheet Model.
	 */
	public UISheet(Sheet sheet) {
		this.sheet = sheet;
		this.table = new JTable(this.sheet.getHeight(), this.sheet.getWidth());
		DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				// A value such as "=..." is replaced only for display by sheet.computeValue, while
				// the model keeps the formula text, so getValueAt returns the formula.
				if (value != null && value.toString().startsWith("=")) {
					value = UISheet.this.sheet.computeValue(value.toString());
				}
				// Swing calls a renderer on every repaint, so the delegate's script dispatch hears
				// about the focused cell each time it is painted, not only when focus moves.
				if (hasFocus && UISheet.this.sheet.getTool().doesDelegateComponentExist()) {
					UISheet.this.sheet.getTool().openDelegateComponent().getScriptDispatch().onSheetCellSelection(UISheet.this.sheet.getName(),row,column);
				}
				return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			}
		};
		table.setCellSelectionEnabled(true);
		table.setShowGrid(true);
		table.setGridColor(Color.black);
		table.setShowHorizontalLines(true);
		table.setShowVerticalLines(true);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		for (int i = 0; i < this.sheet.getWidth(); i++) {
			int width = this.sheet.getPreferredColumnWidth(i);
			// A preferred width of zero or less falls back to COLUMN_WIDTH, so a stored 0 gives
			// 100 pixels.
			table.getColumnModel().getColumn(i).setPreferredWidth(width > 0 ? width : COLUMN_WIDTH);
			table.getColumnModel().getColumn(i).setCellRenderer(renderer);
		}
		JScrollPane component = new JScrollPane();
		component.setViewportView(table);
		this.component = component;
		table.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
			public void columnMarginChanged(ChangeEvent e) {
				// Any margin change sends the current widths of all columns, indexed by column,
				// not just the width of the resized one.
				int[] widths = new int[sheet.getWidth()];
				for (int i = 0; i < sheet.getWidth(); i++) {
					widths[i] = table.getColumnModel().getColumn(i).getWidth();
				}
				sheet.columnChanged(widths);
			}
			public void columnSelectionChanged(ListSelectionEvent e) {}
			public void columnAdded(TableColumnModelEvent e) {}
			public void columnMoved(TableColumnModelEvent e) {}
			public void columnRemoved(TableColumnModelEvent e) {}
		});
		table.getModel().addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				// Only UPDATE events raised outside setValueAt reach the sheet, and the new value
				// is read back from the table at the event's first row and column.
				if (!myChange && e.getType() == TableModelEvent.UPDATE) {
					int row = e.getFirstRow();
					int col = e.getColumn();
					UISheet.this.sheet.sheetChanged(row, col, table.getValueAt(row, col));
				}
			}
		});
		sheet.initialize(this);
	}
	
	/**
	 * Sets cell value.
	 * @param row Cell row.
	 * @param col Cell column.
	 * @param value Value.
	 */
	public void setValueAt(int row, int col, Object value) {
		setValueAt(row, col, value, true);
	}
	
	/**
	 * Sets cell value.
	 * @param row Cell row.
	 * @param col Cell column.
	 * @param value Value.
	 * @param shouldFire Not used.
	 */
	public void setValueAt(int row, int col, Object value, boolean shouldFire) {
		// The flag brackets the model write because the model notifies its listeners inside
		// setValueAt; clearing it afterwards lets later user edits through again.
		myChange = true;
		table.getModel().setValueAt(value, row, col);
		myChange = false;
	}
	
	/**
	 * Returns <code>String</code> value of a cell.
	 * @param row Cell row.
	 * @param col Cell column.
	 * @return Text.
	 */
	public String getValueAt(int row, int col) {
		Object value = table.getModel().getValueAt(row, col);
		// An empty cell comes back as an empty string rather than null.
		return value != null ? value.toString() : "";
	}
}
