package com.zenletia.jpeer;

import com.zenletia.jam.DataIndex;

import java.util.Iterator;
import java.util.Vector;

/**
 * Connects one RecordSetEngine, found by name on first use, to the single DataViewer that
 * registers with it.
 */
public class DataModelGlue extends Component {
    String engineName;
    RecordSetEngine engine = null;
    DataViewer viewer = null;
    protected DataIndex dataIndex;
    public DataIndex getDataIndex() { return dataIndex; }

    public DataModelGlue(String name, Tool tool, String engineName) {
        super(name, tool);
        this.engineName = engineName;
    }

    // When the engine indicates a change in the data model, it tells the glue
    // in turn the glue tells the viewer
    void fireChange(int oldID, Double newID, boolean structuralChange) {
        // Refresh the viewer's index before passing the change on
        if (viewer != null) {
            // The index is rebuilt first so the viewer's redraw reads rows from the new index
            // rather than the stale one.
            viewer.refreshIndex();
            viewer.fireChange(oldID, newID, structuralChange);
        }
    }

    // Lazily look up the engine component by name and register with it
    RecordSetEngine getEngine() {
        // Registration with the engine happens once, on the first lookup, so later engine changes
        // reach this glue.
        if (engine == null) {
            engine = (RecordSetEngine)getTool().getComponentContainer().openComponentByName(engineName);
            engine.setDataModelGlue(this);
        }

        return engine;
    }

    public int getType() { return DATAMODELGLUE; }

    void setDataViewer(DataViewer viewer) {
        this.viewer = viewer;
    }

    // Render every record as an HTML table row holding the named fields
    public String getServerCode(Vector names) {
        StringBuffer sb = new StringBuffer("");

        RecordSetEngine engine = getEngine();
        // Every path ends the transaction: endRead after all records, abort on any exception.
        Transaction tr = getTool().getTelespace().openTransaction(true);

        try {
            RecordEnum rit = engine.openRecordEnum();

            while (rit.hasMore()) {
                Record r = rit.openNext();

                // With an empty names list each record still yields an empty <TR></TR> row.
                Iterator nIt = names.iterator();

                sb.append("<TR>");

                while (nIt.hasNext()) {
                    String name = (String)nIt.next();
                    // A null field value escapes to null, which StringBuffer.append writes as the
                    // text "null".
                    sb.append("<TD>").append(escapeHtml(r.openFieldAsString(name))).append("</TD>");
                }

                sb.append("</TR>");
            }

            tr.endRead();

        } catch (Exception e) {
            // The rows built before the failure are still returned, possibly ending mid-row.
            tr.abort();
            e.printStackTrace();
        }

        return sb.toString();
    }

    public static Record createRecord() {
        return new Record();
    }

    /**
     * Null in gives null out; for example, a<b becomes a&lt;b.
     */
    private static String escapeHtml(String s) {
        if (s == null)
            return null;

        StringBuffer out = new StringBuffer(s.length());

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);

            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }

        return out.toString();
    }

}
