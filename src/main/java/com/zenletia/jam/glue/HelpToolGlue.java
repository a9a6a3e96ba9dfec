/*
 * Shows a fixed tree of help topics and edits each topic's body in a rich-text field stored in a
 * record set. initHelp fills help with topic names mapped to record IDs and localHelp with
 * translated names mapped to the stored names, using only records that carry _ModifiedLocally_.
 * onTreeChange maps the clicked node's label through localHelp and then help to load its Body.
 * SaveButton first unlocks the editor, and later clicks replace or add the record for chosenKey.
 * Import swaps out every record from a file and then rebuilds both maps.
 */
package com.zenletia.jam.glue;

import com.zenletia.jam.TranslationMemory;
import com.zenletia.jamx.RichEdit;
import com.zenletia.jpeer.Application;
import com.zenletia.jpeer.Button;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.Misc;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Transaction;
import com.zenletia.jpeer.TreeList;
import com.zenletia.jpeer.UITreeList;

import java.io.FileInputStream;
import java.util.HashMap;

/**
 *  HelpToolGlue maintains the on-line help topics of JAM.
 *
 */

public class HelpToolGlue extends Dispatch {
                    
    protected TreeList topicTree;
    protected RichEdit bodyEdit;
    protected Button saveButton;
    protected RecordSetEngine helpRecordSet; 
    /**
     * Maps a topic Name to its Double record ID.
     */
    protected HashMap help;
    protected HashMap localHelp; // translated -> original
    /**
     * Name of the selected topic, after any translated label has been mapped back.
     */
    protected String chosenKey;
    /**
     * Record ID for chosenKey, or null when no record exists for it yet, in which case Save adds
     * one.
     */
    protected Double chosenId;

    /**
     *  The UI setup
     */

    public void onSetUIProperties() {
            
        saveButton = (Button) getTool().getComponentContainer().
            openComponentByName("SaveButton");           
        bodyEdit = (RichEdit) getTool().getComponentContainer().
            openComponentByName("BodyEdit");             
        // The editor stays disabled until SaveButton, while labelled Unlock, is clicked.
        bodyEdit.setEnabled(false);
        helpRecordSet = (RecordSetEngine) getTool().getComponentContainer().
            openComponentByName("HelpRecordSet");
        topicTree = (TreeList) getTool().getComponentContainer().
            openComponentByName("TopicTree");
            
        // The topic labels are fixed here. A body loads only when a label matches a record's Name
        // or a translation of it stored in localHelp.
        UITreeList.Node root = topicTree.getRoot();
        root.setName("Help topics");
        
        UITreeList.Node section1 = root.addChild("Introduction");
        section1.addChild("What is JAM");
        section1.addChild("Installation");
        section1.addChild("Remarks");
        
        UITreeList.Node section2 = root.addChild("Telespaces");
        section2.addChild("Opening a telespace");
        section2.addChild("Creating a telespace");
        section2.addChild("Deleting a telespace");
        
        UITreeList.Node section3 = root.addChild("Tools");
        section3.addChild("Adding a tool to a telespace");
        section3.addChild("Synchronizing tools");
        section3.addChild("Third party tools");
            
        UITreeList.Node section4 = root.addChild("Members");
        section4.addChild("Inviting members");
        section4.addChild("Uninviting members");
        section4.addChild("Specifying access rights");
        
        root.addChild("Developing in JAM")
            .addChild("Basic concepts");
        
        topicTree.expandRow(0);
        initHelp();
    }
    
    protected void initHelp() {
            
        help = new HashMap();
        localHelp = new HashMap();
            
        Transaction trans = helpRecordSet.openTransaction(true);
                
        try {
            Misc.trace("Help entries: " + helpRecordSet.getNumRecords());
            RecordEnum recs = helpRecordSet.openRecordEnum();
            
            while (recs.hasMore()) {
                
                Record rec = recs.openNext();
                
                // Only records that have the _ModifiedLocally_ field are mapped. Other records
                // cannot be reached from the tree.
                if (!rec.hasField("_ModifiedLocally_"))
                    continue;
                    
                String key = rec.openFieldAsString("Name");                
                help.put(key, rec.getRecordID());
                // Lets a node shown under a translated label find its record. If translate returns
                // the key unchanged, the name simply maps to itself.
                localHelp.put(TranslationMemory.translate(key), key);
            }

            trans.endRead();
        }
        catch (Exception e) { trans.abort(); e.printStackTrace(); }
        
        topicTree.setSelectionRow(0);  
    }

    /**
     *  Event onTreeChange
     */

    public void onTreeChange(String name, Object[] path) {
            
        if (name.equals("TopicTree")) {
                        
            // The last element of the path is the clicked node, and its toString text serves as
            // the label.
            chosenKey = ((UITreeList.Node) path[path.length - 1]).toString();
                
            String realName = (String) localHelp.get(chosenKey);
                
            // A label with no entry in localHelp is used as it stands.
            if (realName != null)
                chosenKey = realName;
            
            chosenId = (Double) help.get(chosenKey);
            
            // With no record, the body is cleared and chosenId stays null, so the next Save adds a
            // new record under this name.
            if (chosenId == null) {
                
                bodyEdit.setText("");
                chosenId = null;
                return;
            }            
                
            Transaction trans = helpRecordSet.openTransaction(true);
                
            try {    
                Record rec = helpRecordSet.openRecord(chosenId);
                
                if (rec != null) {
                    bodyEdit.setElement(rec.openFieldAsElement("Body"));
                    chosenId = rec.getRecordID();
                }
                else Misc.error("Missing record");
                    
                trans.endRead();
            }
            catch (Exception e) { trans.abort(); e.printStackTrace(); } 
        }
    }
    
    /**
     *  Event onClick
     */
     
    public void onClick(String componentName) {
            
        if (componentName.equals("DeleteButton")) {
            
            Transaction trans = helpRecordSet.openTransaction(false);
                
            try {    
                // Removes the current topic's record inside its own write transaction and aborts
                // on any exception.
                helpRecordSet.removeRecord(chosenId, false);                    
                trans.commit();
            }
            catch (Exception e) { trans.abort(); e.printStackTrace(); }
            
            return;
        }
            
        if (componentName.equals("SaveButton")) {
            
            // Two-stage button: the first click only enables the editor and relabels itself Save,
            // without writing anything.
            if (saveButton.getLabel().equals("Unlock")) {
                
                bodyEdit.setEnabled(true);
                saveButton.setLabel("Save");
                return;
            }
            
            // Nothing is saved until a topic has been chosen.
            if (chosenKey == null)
                return;
                
            Transaction trans = helpRecordSet.openTransaction(false);
                
            try {    
                // A fresh record carrying Body and Name is built for both cases. An existing topic
                // has it replaced under chosenId.
                Record rec = helpRecordSet.createRecord();
                rec.setFieldAsElement("Body", bodyEdit.getElement());
                rec.setFieldAsString("Name", chosenKey);   
                
                if (chosenId != null) {    
                    helpRecordSet.replaceRecord(chosenId, rec, false);
                }
                else {
                        
                    helpRecordSet.addRecord(rec, false);
                    // The new ID is stored in help so that later saves of this topic replace the
                    // record instead of adding another.
                    chosenId = rec.getRecordID();
                    help.put(chosenKey, chosenId);                    }
                
                trans.commit();
            }
            catch (Exception e) { trans.abort(); e.printStackTrace(); }
        }
        
        if (componentName.equals("ExportButton")) {
            
            String path = Application.saveFileDialog("Export", null, null, null); 
            
            if (path == null)
                return;
                
            helpRecordSet.exportToFile(path, "_ModifiedLocally_");   
            Application.messageBox("Content exported", "Export", Application.OK, Application.INFORMATION);
        }
        
        if (componentName.equals("ImportButton")) {
            
            String path = Application.openFileDialog("Import", null, null, null);             
            
            if (path == null)
                return;                
                
            Transaction trans = helpRecordSet.openTransaction(false);
                
            try {    
                // An unreadable or malformed file throws here, before anything is removed.
                FileInputStream in = new FileInputStream(path);
                Misc.parseDocument(in).getDocumentElement();
                in.close();
                // All records are removed and the file is imported inside the same transaction. A
                // failure aborts both steps and returns before initHelp runs.
                helpRecordSet.removeMultipleRecords(
                    helpRecordSet.openRecordIDEnum(), false);
                helpRecordSet.importFromFile(path, false);                
                trans.commit();
            }
            catch (Exception e) {
                trans.abort();
                Application.messageBox("The content could not be imported", "Import", Application.OK, Application.ERROR);
                return;
            }
            
            // Rebuilds both maps from the imported records.
            initHelp();
            
            Application.messageBox("Content imported", "Import", Application.OK, Application.INFORMATION);
        }        
    }
}
