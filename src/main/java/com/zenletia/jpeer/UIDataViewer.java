/*
 * Shows a DataViewer's table model in a JTable inside a scroll pane, through a TableSorter so rows
 * can be sorted from the header. Selection changes mark the viewer read. Selections, clicks,
 * double clicks and popup triggers are passed to the tool's delegate script under the viewer's
 * name. After the first click, column width changes are batched into one delayed background
 * report. View rows and model rows are mapped through the sorter in both directions.
 */
package com.zenletia.jpeer;

import com.zenletia.helper.TableSorter;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;

public class UIDataViewer extends UIComponent {
	DataViewer viewer;
	JTable table;
	JScrollPane scroll;
	TableSorter sorter;

	/**
	 * Stays false until the first mouse click on the table, so width changes made during setup are
	 * not reported.
	 */
	protected boolean initDone = false;
	protected Object columnsLock = new Integer(1);
	/**
	 * True while a width report is pending; margin events are ignored until that report finishes.
	 */
	protected boolean columnsBusy = false;

	public void addSortType(int col, int sortType) {
		sorter.addSortType(col, sortType);
	}

	public JComponent getJComponent() {
		return table;
	}

	public void sortByColumn(int column,boolean toggle) {
		sorter.sortByColumn(column,toggle);
	}

	public UIDataViewer(DataViewer dv) {
		this.viewer = dv;
		AbstractTableModel model =dv. getTableModel();
		sorter = new TableSorter(model);
		table = new JTable(sorter) {
			public void valueChanged(javax.swing.event.ListSelectionEvent e) {
				super.valueChanged(e);
				// A NullPointerException anywhere in this handler is caught and ignored, so the
				// selection itself is not disturbed.
				try {
					if(UIDataViewer.this.viewer != null) {
						UIDataViewer.this.viewer.markRead();
					}
	
				
					Tool tool = UIDataViewer.this.viewer.getTool();
					
					if(tool.doesDelegateComponentExist()) {
						ScriptHost c = tool.openDelegateComponent();
						c.getScriptDispatch().onChange(UIDataViewer.this.viewer.getName());
					}
				}
				catch(NullPointerException ex) {}
			}
		};
		// Applies preferred widths to columns with a positive setting; the size of getWidths is
		// taken as the column count.
		for (int i = 0; i < this.viewer.getWidths().size(); i++) {
			int width = this.viewer.getPreferredColumnWidth(i);
			if (width > 0)
				table.getColumnModel().getColumn(i).setPreferredWidth(width);
		}
		

		table.getColumnModel().addColumnModelListener(
				new TableColumnModelListener() {
					public void columnSelectionChanged(ListSelectionEvent e) {
					}

					public void columnMarginChanged(ChangeEvent e) {
						if (!initDone)
							return;
						// Only the first margin event starts a thread. It sleeps one second so a
						// drag can finish, then sends every current width to the viewer and clears
						// columnsBusy in finally, even if interrupted.
						synchronized (columnsLock) {
							if (columnsBusy)
								return;
							columnsBusy = true;
							Thread th = new Thread(new Runnable() {

								public void run() {
									try {
										// подняли поток, надо ждать, пока не
										// перестанут дергать DataViewer
										Thread.sleep(1000);
										int widths[] = new int[table
												.getColumnModel()
												.getColumnCount()];
										for (int k = 0; k < table.getColumnModel()
												.getColumnCount(); k++)
											widths[k] = table.getColumnModel()
													.getColumn(k).getWidth();
										viewer.columnChanged(widths);
									} catch (InterruptedException e) {
										e.printStackTrace();
									} finally {
										synchronized (columnsLock) {
											columnsBusy = false;
										}
									}
								}
							});
							th.start();
						}
					}

					public void columnAdded(TableColumnModelEvent e) {
					}

					public void columnRemoved(TableColumnModelEvent e) {
					}

					public void columnMoved(TableColumnModelEvent e) {
					}

				});

		table.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent e) {
				initDone = true; // всяк щелчок ставит
																	// эту единичку
				if (e.getClickCount() == 2) {
					Tool tool = UIDataViewer.this.viewer.getTool();
					if (tool.doesDelegateComponentExist()) {
						ScriptHost c = tool.openDelegateComponent();
						c.getScriptDispatch().onDoubleClick(
								UIDataViewer.this.viewer.getName());
					}
				}

				// A control-click becomes a popup click at the mouse position instead of onClick;
				// a double click sends onDoubleClick and then onClick as well.
				if (e.isControlDown()) {
					Tool tool = UIDataViewer.this.viewer.getTool();
					if (tool.doesDelegateComponentExist()) {
						ScriptHost c = tool.openDelegateComponent();
						c.getScriptDispatch().onPopupClick(
								UIDataViewer.this.viewer.getName(), UIDataViewer.this.viewer, e.getX(), e.getY());
					}
				} else {
					Tool tool = UIDataViewer.this.viewer.getTool();
					if (tool.doesDelegateComponentExist()) {
						ScriptHost c = tool.openDelegateComponent();
						c.getScriptDispatch().onClick(
								UIDataViewer.this.viewer.getName());
					}
				}
			}
		});
		// Reports a popup trigger seen on mouse release as a popup click.
		table.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent anEvent) {
				if (anEvent.isPopupTrigger()) {
					Tool tool = UIDataViewer.this.viewer.getTool();
					if (tool.doesDelegateComponentExist()) {
						ScriptHost c = tool
								.openDelegateComponent();
						c.getScriptDispatch().onPopupClick(
								UIDataViewer.this.viewer.getName(), UIDataViewer.this.viewer,
								anEvent.getX(), anEvent.getY());
					}
				}
			}

		});

		setSelectionMode(dv.selectionMode);


		sorter.addMouseListenerToHeaderInTable(table);

		scroll = new JScrollPane(table);
		// A nonzero entry in getWidths fixes that column's width by setting both its maximum and
		// minimum to it.
		for (int i = 0; i < this.viewer.getWidths().size(); i++) {

			int w = ((Integer) this.viewer.getWidths().elementAt(i))
					.intValue();
			if (w != 0) {

				table.getColumnModel().getColumn(i).setMaxWidth(w);
				table.getColumnModel().getColumn(i).setMinWidth(w);
			}
		}
		table.setPreferredScrollableViewportSize(new java.awt.Dimension(500, 300));
		scroll.setMinimumSize(new java.awt.Dimension(100, 100));
		component = scroll;
	}

	/**
	 * Maps the selected view row through the sorter to its model row.
	 */
	int getSelectedRow() {
		return sorter.whatRow(table.getSelectedRow());
	}

	/**
	 * Maps a model row to its sorted view row and selects only that row; any exception, such as
	 * for an invalid row, is ignored.
	 */
	void selectRow(int row) {
		try {
			int index = sorter.reverseIndex(row);
			table.setRowSelectionInterval(index, index);
		} catch (Exception bad_row) {
			// bad row index
		}
	}

	void restoreSort() {
		sorter.restoreSort();
	}

	/**
	 * Returns the record ids of all selected rows, mapping each view row to its model row before
	 * the lookup.
	 */
	public java.util.Collection getSelectedRows() {
		int rows[] = table.getSelectedRows();
		java.util.ArrayList collection = new java.util.ArrayList();

		for (int i = 0; i < rows.length; i++) {
			int newRowIndex = sorter.whatRow(rows[i]);
			collection.add(viewer.table.index.getRecordId(newRowIndex));
		}
		return collection;
	}

	/**
	 * Shifts codes 1, 2 and 3 down by one to JTable's modes, so 3 becomes 2, the multiple-interval
	 * mode; other values pass unchanged.
	 */
	public void setSelectionMode(int mode) {
		if (mode == 1) mode = 0;
		else if (mode == 2) mode = 1;
		else if (mode == 3) mode = 2;
		table.setSelectionMode(mode);
	}
}
