/*
 * Table view component whose columns come from DataViewerColumn child elements, kept as parallel
 * name, label and width vectors. Its model glue is found by name on first use and registers this
 * viewer, so engine changes reach fireChange, which redraws the Swing table model and restores the
 * sort. Row data comes from a lazily made DataViewerTableModel whose index is reset whenever
 * constraints or tree constraints are set. getServerCode renders the same columns as an HTML
 * table, and column widths are persisted per index in a property list named after the component.
 */
package com.zenletia.jpeer;

import de.belvotia.util.ElementEnum;
import de.belvotia.util.ElementWrapper;

import com.zenletia.jam.TableConstraints;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Element;

// Table view over a DataModelGlue, configured by DataViewerColumn elements
public class DataViewer extends Component {
    public static final int PERSON_NAME = 1;

    /**
     * Selection mode values handed on to the UI by setSelectionMode; SINGLE is the default.
     */
    public static final int SINGLE = 1;
    public static final int INTERVAL = 2;
    public static final int MULTIPLE = 3;

    // Column names, labels and widths, in column order
    Vector names = new Vector();
    /**
     * Labels serve both as headers and as the keys that sortByColumn searches.
     */
    Vector labels = new Vector();
    /**
     * Widths are Integer values; 0 means the element had no Width attribute.
     */
    Vector widths = new Vector();

    String modelName;
    DataModelGlue model = null;
    DataViewerTableModel table = null;
    /**
     * Kept even without a UI; setSelectionMode forwards it only to a UI that already exists.
     */
    int selectionMode = SINGLE;

    protected TableConstraints constraints;
    /**
     * Passed to the table model together with constraints each time either one is set.
     */
    protected Object[] treeConstraints;
    protected PropertyList propertyList;

    public void setSelectionMode(int mode) {
        selectionMode = mode;
        if (ui != null)
            ((UIDataViewer)getUIComponent()).setSelectionMode(mode);
    }

    public Vector getNames() {
        return names;
    }

    /**
     * Called by the glue before fireChange; does nothing until a table model has been created.
     */
    void refreshIndex() {
        if (table != null)
            table.refreshIndex();
    }

    public void addSortType(int colidx, int aggregate) {
        ((UIDataViewer)getUIComponent()).addSortType(colidx, aggregate);
    }

    // Reads the column definitions; the model component is looked up later by name
    public DataViewer(String name, Tool tool, Element data, String modelName) {
        super(name, tool);
        this.modelName = modelName;
        ElementWrapper dataWrapper = new ElementWrapper(data);

        // Each DataViewerColumn child adds one entry to names, labels and widths, so the three
        // vectors stay equal in length and in element order.
        ElementEnum columnEnum = dataWrapper.openContentElementEnumByName("DataViewerColumn");

        while (columnEnum.hasMore()) {
            ElementWrapper cur = columnEnum.openNextWrapper();
            String columnName = cur.openAttribute("Name");
            String label = cur.openAttribute("Label");

            // The read-marker column shows a star and has a fixed width
            if (columnName.equals("_Read_"))
                label = "\u272d";

            // Without a Width attribute the width stays 0, which getServerCode skips when writing
            // WIDTH.
            int width = 0;

            if (cur.doesAttributeExist("Width"))
                width = cur.openAttributeAsInt("Width");

            names.addElement(columnName);
            labels.addElement(label);

            // Applied after reading the attribute, so a Width given on the _Read_ column is
            // overridden by 20.
            if (columnName.equals("_Read_"))
                width = 20;

            widths.addElement(new Integer(width));
        }
    }

    Vector getWidths() {
        return widths;
    }

    public AbstractTableModel getTableModel() {
        // One model is reused so the constraints stored in it survive later calls.
        if (table == null)
            table = new DataViewerTableModel(this);

        return table;
    }

    public int getType() { return DATAVIEWER; }
    // Lazily look up the model component by name and register with it
    DataModelGlue getModel() {
        if (model == null) {
            // The named component must be a DataModelGlue; registering this viewer lets the glue
            // forward its change notices here.
            model = (DataModelGlue)getTool().getComponentContainer().openComponentByName(modelName);
            model.setDataViewer(this);
        }
    
        return model;
    }

    public void createUIComponent() {
        ui = new UIDataViewer(this);
    }

    // Redraws the table only when a UI exists
    void fireChange(int oldID, Double newID, boolean structuralChange) {
        // We don't care about the parameters
		
		if (ui != null) {
        	// Makes the table query rows again; if the index was reset, getRowCount rebuilds it
        	// from the engine.
        	getTableModel().fireTableDataChanged();
            ((UIDataViewer)getUIComponent()).restoreSort();
		}
    }

    public Collection getSelectedRows() {
        return ((UIDataViewer)getUIComponent()).getSelectedRows();
    }

    public Double getIDOfFocusRow() {
        try {
            // Any failure, including no table model or index yet, gives the same -1 as having no
            // focused row.
            int focus = ((UIDataViewer)getUIComponent()).getSelectedRow();

            if (focus == -1)
                return new Double(-1);
            else
                return table.index.getRecordId(focus);
        } catch (Exception e) {
            return new Double(-1);
        }
    }

    public void selectSingleRow(Double ID) {
        ((UIDataViewer)getUIComponent()).selectRow(getModel().getEngine().getRowIndex(ID));
    }

    public String getServerCode() {
        Iterator it = labels.iterator();
        Iterator it2 = widths.iterator();

        StringBuffer sb = new StringBuffer();

        sb.append("<TABLE BORDER=\"1\" WIDTH=\"100%\"><TR>");

        while (it.hasNext()) {
            String label = (String)it.next();
            int width = ((Integer)it2.next()).intValue();

            sb.append("<TD");

            // Widths are scaled by 10, so Width 12 gives WIDTH="120"; a width of 0 leaves the cell
            // without WIDTH.
            if (width > 0)
                sb.append(" WIDTH=\"").append(width * 10).append("\"");

            sb.append("><B>").append(label).append("</B></TD>");
        }

        sb.append("</TR>");

        // Rows use names in the same order as the header labels, so each cell lands under its
        // label.
        sb.append(getModel().getServerCode(names));

        sb.append("</TABLE>");

        return sb.toString();
    }

    // Setting constraints rebuilds the table model's index
    public void setConstraints(TableConstraints constraints) {
        setConstraints(constraints, true);
    }

    public TableConstraints getConstraints() {
        return constraints;
    }

    public Object[] getTreeConstraints() {
        return treeConstraints;
    }

    // updateUI controls whether the view is refreshed right away
    public void setConstraints(TableConstraints constraints, boolean updateUI) {
        // Stored here so setTreeConstraints can reapply it; the table model then drops its index.
        this.constraints = constraints;
        ((DataViewerTableModel)getTableModel()).setConstraints(constraints, treeConstraints);

        if (updateUI)
            update();
    }

    public void setTreeConstraints(Object[] treeConstraints) {
        this.treeConstraints = treeConstraints;

        // Reapplies the current constraints with the new tree constraints, always redrawing the
        // view.
        setConstraints(constraints);
    }

    // Redraw the table now
    public void update() {
        // No structural change, invalid focus
        fireChange(0, null, false);
    }

    // Sort by the column with the given label
    public void sortByColumn(String field) {
        sortByColumn(field, true);
    }

    public void sortByColumn(String field, boolean ascending) {
        // Matches labels exactly and takes the first hit; field names are not searched.
        int fldIdx = labels.indexOf(field);

        if (fldIdx != -1)
            ((UIDataViewer)getUIComponent()).sortByColumn(fldIdx, ascending);
        else
            System.err.println("Column '" + field + "' not found, cannot sort");
    }

    // Mark the focused row read
    public void markRead() {
        Double ID = getIDOfFocusRow();

        // -1 is the no-focus value from getIDOfFocusRow, so nothing is marked then.
        if (ID.doubleValue() != -1)
            getModel().getEngine().markRead(ID);
    }

    protected PropertyList getPropertyList() {
        // For a viewer named X the list is X!Sheet; it is fetched once and cached.
        if (propertyList == null)
            propertyList = getTool().getPropertyList(getName() + "!" + "Sheet");

        return propertyList;
    }

    // Persist the column widths in the property list
    public void columnChanged(int colwidths[])
    {
        // All widths are written inside one transaction and committed together; column i is stored
        // as the viewer name plus $ViewerColumnWidth followed by i.
        getPropertyList().openTransaction();

        for (int i = 0; i < colwidths.length; ++i)
            getPropertyList().setProperty(getName() + "$ViewerColumnWidth" + i,
                                          String.valueOf(colwidths[i]),
                                          false);

        getPropertyList().commit();
    }

    public int getPreferredColumnWidth(int columnIndex)
    {
        String width = getPropertyList().openPropertyAsString(getName() + "$ViewerColumnWidth" + columnIndex);

        // Returns -1 when no width was stored; a stored value that is not an integer makes
        // parseInt throw NumberFormatException.
        return width == null ? -1 : Integer.parseInt(width);
    }
}
