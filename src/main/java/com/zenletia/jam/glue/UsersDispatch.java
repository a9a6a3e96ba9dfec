/*
 * Maintains user records in a record set through a form with two layouts. Add clears the edits,
 * and Edit loads the focused row's fields; both switch to Layout2. Save writes either a new record
 * or a replacement, and Delete removes the focused row after a yes/no prompt. The editing field
 * carries state between clicks: null makes the next Save add a record, and a record id makes it
 * replace that record. Reads use a transaction opened with true and ended by endRead. Writes use
 * one opened with false and committed, and any exception aborts it. onSetUIProperties must run
 * before any click.
 */
package com.zenletia.jam.glue;

import com.zenletia.jpeer.Application;
import com.zenletia.jpeer.Button;
import com.zenletia.jpeer.DataViewer;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.Edit;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Transaction;

public class UsersDispatch extends Dispatch {

    RecordSetEngine recordSet;
    Button addButton;
    Button deleteButton;
    Edit nameEdit;
    Edit emailEdit;
    Edit phoneEdit;
    Edit firstNameEdit;
    Edit faxEdit;
    Edit streetEdit;
    Edit placeEdit;
    Edit countryEdit;
    Edit webEdit;
    Edit passwordEdit;
    DataViewer table;

    /**
     * This holds null after Add. It is set to the focused row's id only after every field of that
     * record has been copied into the edits.
     */
    Double editing;

    public void onSetUIProperties() {
        // The superclass setup runs first, then each form component is looked up by name once and
        // kept for the click handlers.
        super.onSetUIProperties();

        recordSet = (RecordSetEngine)getTool().getComponentContainer().openComponentByName("RecordSet");
        table = (DataViewer)getTool().getComponentContainer().openComponentByName("Table");
        nameEdit = (Edit)getTool().getComponentContainer().openComponentByName("NameEdit");
        emailEdit = (Edit)getTool().getComponentContainer().openComponentByName("EmailEdit");
        phoneEdit = (Edit)getTool().getComponentContainer().openComponentByName("PhoneEdit");
        firstNameEdit = (Edit)getTool().getComponentContainer().openComponentByName("FirstNameEdit");
        faxEdit = (Edit)getTool().getComponentContainer().openComponentByName("FaxEdit");
        streetEdit = (Edit)getTool().getComponentContainer().openComponentByName("StreetEdit");
        placeEdit = (Edit)getTool().getComponentContainer().openComponentByName("PlaceEdit");
        countryEdit = (Edit)getTool().getComponentContainer().openComponentByName("CountryEdit");
        webEdit = (Edit)getTool().getComponentContainer().openComponentByName("WebEdit");
        passwordEdit = (Edit)getTool().getComponentContainer().openComponentByName("PasswordEdit");
    }
        
    /** event */
    public void onClick(String componentName) {
        if (componentName.equals("AddButton")) {
            // Clearing the id makes the following Save add a new record instead of replacing the
            // last record that was edited.
            editing = null;
            getTool().setLayout("Layout2");
            
            nameEdit.setText("");
            emailEdit.setText("");
            phoneEdit.setText("");
            firstNameEdit.setText("");
            faxEdit.setText("");
            streetEdit.setText("");
            placeEdit.setText("");
            countryEdit.setText("");
            webEdit.setText("");
            passwordEdit.setText("");
        }
        if (componentName.equals("EditButton")) {
            Double id = table.getIDOfFocusRow();
            // An id of -1 is treated as no focused row, and the click then only shows a message.
            if (id.doubleValue() == -1)
                Application.messageBox("You have to choose a record", "Error", Application.OK, Application.ERROR);
            else {
                Transaction transaction = getTool().getTelespace().openTransaction(true);
                try {
                    // If opening the record or reading any field throws, the catch aborts the
                    // transaction and returns to Layout. In that case editing keeps its earlier
                    // value, because it is assigned last.
                    Record record = recordSet.openRecord(id);
                    getTool().setLayout("Layout2");
                    
                    nameEdit.setText(record.openFieldAsString("Name"));
                    emailEdit.setText(record.openFieldAsString("Email"));
                    phoneEdit.setText(record.openFieldAsString("Phone"));
                    firstNameEdit.setText(record.openFieldAsString("FirstName"));
                    faxEdit.setText(record.openFieldAsString("Fax"));
                    streetEdit.setText(record.openFieldAsString("Street"));
                    placeEdit.setText(record.openFieldAsString("Place"));
                    countryEdit.setText(record.openFieldAsString("Country"));
                    webEdit.setText(record.openFieldAsString("Web"));
                    passwordEdit.setText(record.openFieldAsString("Password"));
                    transaction.endRead();
                    editing = id;
                } catch (Exception e) {
                    transaction.abort(); 
                    Application.messageBox("Error reading record", "Error", Application.OK, Application.ERROR);
                    getTool().setLayout("Layout");
                    e.printStackTrace();
                }
            }
        }
        // Cancel only switches the layout back and leaves editing as it is.
        if (componentName.equals("CancelButton"))
            getTool().setLayout("Layout");
        if (componentName.equals("SaveButton")) {
            Transaction transaction = getTool().getTelespace().openTransaction(false);
            try {
                // Every one of the ten fields is written from its edit, including empty text, so a
                // replaced record takes exactly what the form shows.
                Record record = new Record();
                
                record.setFieldAsString("Name", nameEdit.getText());
                record.setFieldAsString("Email", emailEdit.getText());
                record.setFieldAsString("Phone", phoneEdit.getText());
                record.setFieldAsString("FirstName", firstNameEdit.getText());
                record.setFieldAsString("Fax", faxEdit.getText());
                record.setFieldAsString("Street", streetEdit.getText());
                record.setFieldAsString("Place", placeEdit.getText());
                record.setFieldAsString("Country", countryEdit.getText());
                record.setFieldAsString("Web", webEdit.getText());
                record.setFieldAsString("Password", passwordEdit.getText());
                if (editing == null)
                    recordSet.addRecord(record);
                else
                    recordSet.replaceRecord(editing, record);
                // The layout switches back only after a successful commit. On failure the form
                // stays on Layout2 with the typed values kept.
                transaction.commit();
                getTool().setLayout("Layout");
            } catch (Exception e) {
                transaction.abort(); 
                Application.messageBox("Error saving record", "Error", Application.OK, Application.ERROR);
            }
        }
        if (componentName.equals("DeleteButton")) {
            Double id = table.getIDOfFocusRow();
            // The same -1 check as Edit guards Delete before the confirmation prompt is shown.
            if (id.doubleValue() == -1)
                Application.messageBox("You have to choose a record", "Error", Application.OK, Application.ERROR);
            else {
	            int answer = Application.messageBox("Are you sure you want to delete the record?", "Deleting", Application.YESNO, Application.QUESTION);
	            // Any answer other than YES cancels the delete before a transaction is opened.
	            if (answer != Application.YES)
	            	return;
	            Transaction transaction = getTool().getTelespace().openTransaction(false);
	            try {
	                // Delete works on the focused row's id and does not read or change editing.
	                recordSet.removeRecord(id);
	                transaction.commit();
	            } catch (Exception e) {
	                transaction.abort();
		            Application.messageBox("Error deleting record", "Error", Application.OK, Application.ERROR);
	            }
            }
        }    
    }
    /** event */
    
}
