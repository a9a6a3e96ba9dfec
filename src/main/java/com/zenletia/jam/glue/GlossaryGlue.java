/*
 * Runs a two-layout editor for Source/Target text pairs kept in a record set, each record carrying
 * a numeric Order field. onSetUIProperties looks up the widgets by name and then sets
 * uiInitialized, which onChange checks before it acts. onRoleChanged enables buttons by role.
 * Clicks move between the ObjectsLayout list and the ObjectLayout form: EditButton loads the
 * focused record into the form and remembers it, SaveObjectButton writes it back or adds a new
 * one, and ForwardButton saves and then opens the record with the next higher Order. Reads use
 * transactions opened with true and closed by endRead, writes use false and commit, and any
 * exception aborts.
 */
package com.zenletia.jam.glue;

import com.zenletia.jam.TableConstraintOr;
import com.zenletia.jam.TableConstraintSubstring;
import com.zenletia.jam.TableConstraints;
import com.zenletia.jpeer.Application;
import com.zenletia.jpeer.Button;
import com.zenletia.jpeer.DataViewer;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.Edit;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Static;
import com.zenletia.jpeer.TelespaceMember;
import com.zenletia.jpeer.Transaction;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Iterator;

public class GlossaryGlue extends Dispatch {
    
    protected RecordSetEngine objectRecordSet;
    protected DataViewer objectViewer;
    /**
     * Stays false until onSetUIProperties has looked up every component, so onChange ignores
     * events that arrive while the fields may still be null.
     */
    protected boolean uiInitialized = false;
    protected Button deleteButton;
    protected Button addButton;
    protected Button saveButton;
    /**
     * ID of the record loaded into the form, or null while the form holds a new entry.
     * SaveObjectButton uses it to choose between replace and add, and ForwardButton does nothing
     * while it is null.
     */
    protected Double editingObject;
    protected Edit sourceEdit;
    protected Edit targetEdit;
    protected Edit searchEdit;
    /**
     * The record read by EditButton. It is kept after its read transaction ends and is the record
     * written by replaceRecord on save.
     */
    protected Record editingRecord;
    /**
     * Shows the Order of the loaded record, and is blank for a new entry.
     */
    protected Static orderStatic;

    public void onSetUIProperties() {
        
        super.onSetUIProperties();
        
        orderStatic = (Static)
            getTool().getComponentContainer().openComponentByName("OrderValueStatic");         
        objectViewer = (DataViewer)
            getTool().getComponentContainer().openComponentByName("ObjectViewer");
        objectRecordSet = (RecordSetEngine)
            getTool().getComponentContainer().openComponentByName("ObjectRecordSet");
        searchEdit = (Edit)
            getTool().getComponentContainer().openComponentByName("SearchEdit");
        sourceEdit = (Edit)
            getTool().getComponentContainer().openComponentByName("SourceEdit");
        targetEdit = (Edit)
            getTool().getComponentContainer().openComponentByName("TargetEdit");
        saveButton = (Button)
            getTool().getComponentContainer().openComponentByName("SaveObjectButton");
        addButton = (Button)
            getTool().getComponentContainer().openComponentByName("AddButton");
        deleteButton = (Button)
            getTool().getComponentContainer().openComponentByName("DeleteButton");
        
        objectViewer.sortByColumn("Target");
        objectViewer.sortByColumn("Source");
        objectViewer.sortByColumn("Order");
        
        // Runs before uiInitialized is set, so the onChange call made inside onRoleChanged returns
        // at once and only the role-based enabling takes effect here.
        onRoleChanged(getTool().getTelespace().getRole());
        uiInitialized = true;
    }

    public void onChange(String componentName) {

        if (!uiInitialized) return;
            
        if (componentName.equals(objectViewer.getName())) {
                
            // Only the Member role gets per-record enabling. Other roles keep what onRoleChanged
            // set.
            if (getTool().getTelespace().getRole().equals("Member")) {
            
                Double selectedID = objectViewer.getIDOfFocusRow();
            
                // An ID of -1 is treated as no focused row, as in EditButton, and leaves the
                // buttons unchanged.
                if (selectedID.doubleValue() != -1) { 

                    // When the record set is already locked, no transaction is opened here and
                    // none is ended, so the read runs without one of its own.
                    Transaction trans = objectRecordSet.isLocked() ?
                        null : objectRecordSet.openTransaction(true);
                    
                    try {
                        String author = objectRecordSet.openRecord(selectedID)
                            .openFieldAsString("_Author_");
                        
                        // Save and Delete are enabled only when the record's _Author_ equals the
                        // local member's ID as a string, so a Member can change only the entries
                        // they wrote.
                        saveButton.setEnabled(author.equals(
                            getTool().getTelespace().getTransceiver().getTelespaceMember().
                                getID().toString()));
                        
                        deleteButton.setEnabled(author.equals(
                            getTool().getTelespace().getTransceiver().getTelespaceMember().
                                getID().toString()));
                
                        if (trans!= null) trans.endRead();
                    }
                    catch (Exception e) {
                        // If the read fails, for example when _Author_ comes back null and equals
                        // throws, both buttons keep their previous state.
                        if (trans!= null) trans.abort();
                    }
                    
                    return;
                }
            }

            return;
        }       
    }
 
    public void onClick(String buttonName) {
        
        if (buttonName.equals("ForwardButton")) {
            
            // Forward needs a record already open for editing, because a new entry has no Order to
            // step from.
            if (editingObject == null) return;
            
            // Order is read as EditButton loaded it, before the save below, and it must parse as
            // an int.
            int curOrder = Integer.parseInt(editingRecord.openFieldAsString("Order"));            

            // A committed save switches to ObjectsLayout; the EditButton call below switches back
            // only if a next record exists.
            onClick("SaveObjectButton");
            
            // minOrder starts at MAX_VALUE so the first larger Order wins. The loop keeps the
            // smallest Order above curOrder: with Orders 1, 3 and 5 and curOrder 3, minOrder ends
            // as 5 and nextID holds that record's ID.
            int minOrder = Integer.MAX_VALUE;
            Double nextID = null;
            Transaction trans = objectRecordSet.openTransaction(true);
            
            try {                
                RecordEnum recs = objectRecordSet.openRecordEnum();
                
                while (recs.hasMore()) {
                    Record rec = recs.openNext();
                    int curVal = Integer.parseInt(rec.openFieldAsString("Order"));
                    
                    if (curVal > curOrder && curVal < minOrder) {
                        
                        minOrder = curVal;
                        nextID = rec.getRecordID(); 
                    }
                }
                
                trans.endRead();
            }
            catch (Exception e) {
                trans.abort();
                e.printStackTrace();
            }
            
            // With no higher Order, nextID stays null and the list shown by a committed save stays
            // in place.
            if (nextID != null) {
                
                // EditButton reads the focused row's ID, so the next record is selected before
                // that branch is called.
                objectViewer.selectSingleRow(nextID);
                onClick("EditButton");
            }
                
            return;            
        }
        
        if (buttonName.equals("AddButton")) {
            
            // Clears the form for a new entry. Setting editingObject to null below makes
            // SaveObjectButton add a record rather than replace one.
            getTool().setLayout("ObjectLayout");            
            sourceEdit.setText("");
            targetEdit.setText("");
            orderStatic.setText("");
            
            // Readers keep Save disabled, and every other role gets it enabled.
            if (!getTool().getTelespace().getRole().equals("Reader"))
                saveButton.setEnabled(true);
                
            editingObject = null;
        }
            
        if (buttonName.equals("EditButton")) {
            
            Double selectedID = objectViewer.getIDOfFocusRow();
            
            if (selectedID.doubleValue() == -1) {
                
                Application.messageBox("You have to choose a record", "Error", Application.OK, Application.ERROR);
                
                return;
            }
                
            // The form is shown before the read. If the read fails, the catch block switches back
            // to ObjectsLayout.
            getTool().setLayout("ObjectLayout");
                    
            Transaction trans = objectRecordSet.openTransaction(true);
            
            try {
                    
                Record rec = objectRecordSet.openRecord(selectedID);
                sourceEdit.setText(rec.openFieldAsString("Source"));
                targetEdit.setText(rec.openFieldAsString("Target"));                
                orderStatic.setText(rec.openFieldAsString("Order"));                
                
                String author = rec.openFieldAsString("_Author_");

                TelespaceMember member = getTool().getTelespace().
                    getTransceiver().getTelespaceMember();
                    
                // Only Members are limited to their own records. A null author disables Save, and
                // for other roles Save keeps its current state.
                if (getTool().getTelespace().getRole().equals("Member")) {
                        
                    if (author != null && author.equals(member.getID().toString()))                            
                        saveButton.setEnabled(true);
                    else saveButton.setEnabled(false);
                }
                
                // The edit state changes only after every field read has succeeded, so a failed
                // read leaves the previous editingObject and editingRecord in place.
                editingObject = selectedID;
                editingRecord = rec;
                trans.endRead();
            }
            catch (Exception e) {
                trans.abort();
                e.printStackTrace();
                Application.messageBox("Error reading record", "Error", Application.OK, Application.ERROR);
                getTool().setLayout("ObjectsLayout");
            }
        }
        
        if (buttonName.equals("DeleteButton")) {
            
            // Does nothing when no row has focus.
            if (objectViewer.getIDOfFocusRow().doubleValue() == -1)
                return;
                
            // Any answer other than YES cancels the delete.
            if (Application.messageBox(
                "Are you sure you want to delete the record?",
                    "Deleting", Application.YESNO, Application.QUESTION) != Application.YES)                      
                                return;
            
            // Every selected row is removed, not only the focused one; the focus check above only
            // gates the action. A Member removes only the records they authored.
            Iterator recs = objectViewer.getSelectedRows().iterator();
            
            if (!recs.hasNext())
                return;
            
            // Every removal runs in one write transaction and becomes final only at commit. Any
            // exception aborts the whole batch.
            Transaction trans = objectRecordSet.openTransaction(false);

            try {
                
                while (recs.hasNext()) {
                    
                    // Selected rows come back as Double record IDs. For a Member, rows whose
                    // _Author_ differs from their ID are skipped.
                    Double recID = (Double) recs.next();
                    if (getTool().getTelespace().getRole().equals("Member") && !objectRecordSet.openRecord(recID)
                        .openFieldAsString("_Author_").equals(getTool().getTelespace().getTransceiver().getTelespaceMember().getID().toString()))
                        continue;
                    objectRecordSet.removeRecord(recID);
                } 
                    
                trans.commit();
            }
            catch (Exception e) { 
                trans.abort();
                e.printStackTrace();
            }
        }
            
        if (buttonName.equals("SaveObjectButton")) {
                
                Transaction trans = objectRecordSet.openTransaction(false);
                
                try {
                    
                    // An existing record keeps its Order; a new one comes after the highest, so
                    // ForwardButton can parse and walk it.
                    Record rec = editingObject == null ? objectRecordSet.createRecord()
                        : editingRecord;

                    rec.setFieldAsString("Source", sourceEdit.getText());
                    rec.setFieldAsString("Target", targetEdit.getText());
                    
                    if (editingObject == null) {
                        // A new record gets one more than the highest stored Order: with Orders 2,
                        // 7 and 4 it gets 8, and an empty set gives 1. The scan runs inside the
                        // same write transaction.
                        int maxOrder = 0;
                        for (RecordEnum recs = objectRecordSet.openRecordEnum(); recs.hasMore();)
                            maxOrder = Math.max(maxOrder, Integer.parseInt(recs.openNext().openFieldAsString("Order")));
                        rec.setFieldAsString("Order", String.valueOf(maxOrder + 1));
                        objectRecordSet.addRecord(rec);
                    }
                    else objectRecordSet.replaceRecord(editingObject, rec);
                    
                    trans.commit();
                    
                    // The list layout returns only when the write committed.
                    getTool().setLayout("ObjectsLayout");
                }
                catch (Exception e) { 
                    
                    trans.abort();
                    e.printStackTrace();
                    // On failure the form stays open with its text, so the save can be tried
                    // again.
                    Application.messageBox("Error saving record", "Error", Application.OK, Application.ERROR);
                }
        }

        if (buttonName.equals("CancelObjectButton")) {
                
            getTool().setLayout("ObjectsLayout");
        }
    }

    /**
     * Double-clicking the viewer opens the record in the form, just as EditButton does.
     */
    public void onDoubleClick(String componentName) {
        
        if (componentName.equals("ObjectViewer"))
            onClick("EditButton");
    }
    
    public void onRoleChanged(String role) {
        
        if (deleteButton == null)
            return; // not initialized yet
            
        // Every role except "Reader" may add, save and delete.
        boolean editable = !role.equals("Reader"); 
            
        addButton.setEnabled(editable);
        saveButton.setEnabled(editable);
        deleteButton.setEnabled(editable);
        
        // Re-runs onChange so that a Member's Save and Delete follow the author of the focused
        // record.
        onChange(objectViewer.getName());
    }
    
    public void onReturn(String componentName) {
        
        if (componentName.equals("SearchEdit")) {
            
            String val = searchEdit.getText();
            
            // An empty search removes the filter and shows every row again.
            if (val.equals("")) {
                
                objectViewer.setConstraints(null);
                return;
            }
                
            // One OR node holds two substring tests, so a row matches when the text occurs in
            // either Source or Target.
            TableConstraints constr = new TableConstraints();
            TableConstraintOr orConstr = new TableConstraintOr();
            constr.add(orConstr);
            
            TableConstraintSubstring sourceConstr = new TableConstraintSubstring("Source", val, true, true);
            orConstr.add(sourceConstr);
            
            TableConstraintSubstring targetConstr = new TableConstraintSubstring("Target", val, true, true);
            orConstr.add(targetConstr);
            
            objectViewer.setConstraints(constr);
            
            return;
        }
    }
    
    public void onMenuItem(String menuName, String itemName) {
        
        if (menuName.equals("Menu") && itemName.equals("ImportFile")) {
            
            String path = Application.openFileDialog("Import", null, null, null);
            
            // A null path means the dialog was cancelled. Segments saved before an IOException
            // stay stored, because each saveSegment call commits on its own.
            if (path != null) {
                
                File file = new File(path);
                
                try {
                    importFile(file);
                }
                catch (IOException ioe) {
                    
                    Application.messageBox("Cannot import file.", "Import error", Application.OK, Application.ERROR);
                }
            }
            
            return;
        }
    }
    
    /**
     * Splits the UTF-8 text into segments at each newline and after each '.' or ':' followed by a
     * space. The delimiter stays at the end of its segment. "Hi. Go\n" gives "Hi. " with Order 1
     * and "Go\n" with Order 2.
     */
    protected void importFile(File f) throws IOException {
        
        Reader input = new InputStreamReader(new BufferedInputStream(
            new FileInputStream(f)), "UTF8");
            
        StringBuffer buf = new StringBuffer();
        int next;
        // Numbering starts at 1 for every import and is not offset by the Orders already stored.
        int i = 1;
        boolean wasPoint = false;
        
        while ((next = input.read()) != -1) {
            
            // read returns one UTF-16 unit, or -1 at the end of input, which the loop condition
            // checks before this cast.
            buf.append((char) next);
            
            if (next == '\n' || (wasPoint && next == ' ')) {
                
                saveSegment(buf.toString(), i++);
                buf = new StringBuffer();
            }
            
            // wasPoint is set after the test, so it describes the previous character: ". " ends a
            // segment after the space, but ".x" does not.
            wasPoint = next == '.' || next == ':';
        }
        
        input.close();
        // The rest after the last delimiter, if any, is the last segment.
        if (buf.length() > 0)
            saveSegment(buf.toString(), i);
    }
    
    /**
     * Stores one segment as a new record in its own write transaction, with Target left empty. A
     * failure aborts only this segment and is printed, not thrown, so importFile carries on with
     * the rest.
     */
    protected void saveSegment(String segment, int order) {
        
        Transaction trans = objectRecordSet.openTransaction(false);
        
        try {
            
            Record rec = objectRecordSet.createRecord();

            rec.setFieldAsString("Order", String.valueOf(order));
            rec.setFieldAsString("Source", segment);
            rec.setFieldAsString("Target", "");
            
            objectRecordSet.addRecord(rec);
            trans.commit();
        }
        catch (Exception e) { 
            
            trans.abort();
            e.printStackTrace();
        }
    }
}
