/*
 * Drives a form that adds records to a record set and removes them, with the records shown in a
 * table. Button builds a record whose fields A, B and C all take the first edit's text and adds it
 * inside a write transaction. Button2 removes the table's focused record inside its own
 * transaction.
 */
package com.zenletia.jpeer.glue;

import com.zenletia.jpeer.DataViewer;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.Edit;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Static;
import com.zenletia.jpeer.Transaction;

public class AquaBeer  extends Dispatch {        
    Static staticLabel;
    Edit edit, edit2;
    RecordSetEngine rs;
    DataViewer dv;
    
    public void onSetUIProperties() {
        staticLabel = (Static) getTool().getComponentContainer().openComponentByName("Static");
        edit = (Edit) getTool().getComponentContainer().openComponentByName("Edit");
        edit2 = (Edit) getTool().getComponentContainer().openComponentByName("Edit2");
        rs = (RecordSetEngine) getTool().getComponentContainer().openComponentByName("RecordSet");
        dv = (DataViewer) getTool().getComponentContainer().openComponentByName("Table");
        // Seeds the first edit, so a click before any typing stores INIT in all three fields.
        edit.setText("INIT");
    }

    public void onClick(String componentName) {

        if (componentName.equals("Button2")) {
            Double id = dv.getIDOfFocusRow();
            // Opened with false, as for every write in this class, and committed right after the
            // removal.
            Transaction transaction = getTool().getTelespace().openTransaction(false);
            rs.removeRecord(id);
            transaction.commit();
        }   
       
        if (componentName.equals("Button")) {
            Transaction transaction = rs.getTool().getTelespace().openTransaction(false);
            try {
                Record r = new Record();
                r.setFieldAsString("A", edit.getText());
                r.setFieldAsString("B", edit.getText());
                r.setFieldAsString("C", edit.getText());                    
                rs.addRecord(r);
                transaction.commit();
            } catch (Exception e) {
                // A failure while building or adding the record aborts the transaction instead of
                // committing it.
                transaction.abort();
                e.printStackTrace();
            }    
        }   
    }

    public void terminate() {
        System.out.println("Closing telespace: tool " + getTool().getName());
        // Exits only for a standalone tool, one with no telespace and no parent dispatch.
        if ((getTool().getTelespace() == null) && (getParentDispatch() == null)) {
            System.exit(0);        
        } 
    }
    

     
}
