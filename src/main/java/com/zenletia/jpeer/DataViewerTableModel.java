/*
 * Swing table model that reads column labels and field names from its DataViewer and row data from
 * a TableIndex built over the glue's engine. The index is created lazily on the first row count or
 * cell request, dropped when constraints change and rebuilt at once by refreshIndex. Cell values
 * come from a script delegate when the tool has one, and every header and cell string passes
 * through TranslationMemory.
 */
package com.zenletia.jpeer;

import com.zenletia.jam.TableConstraints;
import com.zenletia.jam.TableIndex;
import com.zenletia.jam.TranslationMemory;

import javax.swing.table.AbstractTableModel;

public class DataViewerTableModel extends AbstractTableModel {
    protected DataViewer viewer;

    protected TableIndex index;

    protected TableConstraints constraints;
    protected Object[] treeConstraints;

    public DataViewerTableModel(DataViewer viewer)
    {
        this.viewer = viewer;
    }

    public DataViewer getDataViewer() {
        return viewer;
    }

    public TableIndex getIndex() {
        return index;
    }

    public String getColumnName(int column) {
        return TranslationMemory.translate( (String)viewer.labels.elementAt(column) );
    }

    public int getColumnCount() {
        return viewer.labels.size();
    }

    public int getRowCount() {
        if (index == null)
            index = new TableIndex(this, viewer.getModel().getEngine(), constraints, treeConstraints);

        return index.getRowCount();
    }

    public Object getValueAt(int row, int column) {
        String fieldName = (String)viewer.names.elementAt(column);

        if (index == null)
            index = new TableIndex(this, viewer.getModel().getEngine(), constraints, treeConstraints);

        Object rv;

        // A delegate component, when present, supplies every cell value instead of the index.
        if (viewer.getTool().doesDelegateComponentExist())
            rv = viewer.getTool().openDelegateComponent().getScriptDispatch().getCellValue(viewer, fieldName, index, row);
        else
            rv = index.getRowField(row, fieldName);

        return TranslationMemory.translate(rv.toString());
    }

    // Index cache control
    public void setConstraints(TableConstraints constraints, Object[] treeConstraints) {
        // Dropping the index first means the next getRowCount builds it with the new constraints.
        resetIndex();

        this.constraints = constraints;
        this.treeConstraints = treeConstraints;
    }

    public void resetIndex() {
        index = null;
    }

    public void refreshIndex() {
        index = new TableIndex(this, viewer.getModel().getEngine(), constraints, treeConstraints, false);
    }
}
