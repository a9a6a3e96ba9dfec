/*
 * Edits forum records through two layouts, "Layout" for the table and "Layout2" for a form of
 * seven text fields. Add clears the form and stamps "Created" with the current time; Edit loads
 * the focused record into the form and remembers its ID in editing; Save builds a new record from
 * the form and adds it when editing is null or replaces the remembered ID otherwise. Double clicks
 * on the table and the popup menu's items are routed to the same click handler. Transactions are
 * opened on the telespace, not on the record set.
 */
package com.zenletia.jam.glue;

import com.zenletia.jam.PopupMenu;
import com.zenletia.jpeer.Application;
import com.zenletia.jpeer.Button;
import com.zenletia.jpeer.Component;
import com.zenletia.jpeer.DataViewer;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.Edit;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Transaction;

import org.ixnorix.DatumTime;

public class ForumDispatch extends Dispatch
{


RecordSetEngine recordSet;
Button addButton;
Button deleteButton;
Edit nameEdit, emailEdit, titleEdit, parentEdit, createdEdit, categoryEdit;
Edit textEdit;
DataViewer table;
/**
 * ID of the record loaded by Edit, or null after Add; Save uses it to choose between adding and
 * replacing.
 */
Double editing;
   
   
// set whenever the record set changes
public boolean newData = false;



/**
 * Created on the first popup click and reused on later clicks.
 */
protected PopupMenu menu;


/**
 * Looks up the record set, table and edit fields by name; the click handlers use these fields, so
 * this must run first.
 */
public void onSetUIProperties()
{
	super.onSetUIProperties ();
    recordSet = (RecordSetEngine)getTool().getComponentContainer().openComponentByName("RecordSet");
    table     = (DataViewer)getTool().getComponentContainer().openComponentByName("Table");
    nameEdit  = (Edit)getTool().getComponentContainer().openComponentByName("NameEdit");
    emailEdit = (Edit)getTool().getComponentContainer().openComponentByName("EmailEdit");
	categoryEdit  = (Edit)getTool().getComponentContainer().openComponentByName("CategoryEdit");
    titleEdit = (Edit)getTool().getComponentContainer().openComponentByName("TitleEdit");
    parentEdit = (Edit)getTool().getComponentContainer().openComponentByName("ParentEdit");
    createdEdit = (Edit)getTool().getComponentContainer().openComponentByName("CreatedEdit");
    textEdit = (Edit)getTool().getComponentContainer().openComponentByName("TextEdit");
}		

public void onClick(String name)
{
// "AddButton" was clicked
   if (name.equals("AddButton") ) {
   	    // Clearing editing makes the next Save add a new record instead of replacing one.
   	    editing = null;
		getTool().setLayout("Layout2");
		nameEdit.setText("");
	    emailEdit.setText("");
		titleEdit.setText("");
		categoryEdit.setText("");
		parentEdit.setText("");
		// Pre-filled with the current time as text; Save stores whatever this field holds.
		createdEdit.setText(new DatumTime().toString());
		textEdit.setText("");
    }

// "EditButton" was clicked
   if (name.equals("EditButton") ) {
   	  Double recordID = table.getIDOfFocusRow();
   	  // -1.0 means no row has focus, so the user is told to pick one.
   	  if (recordID.doubleValue() == -1.0) {
      	 Application.messageBox("You have to choose a record", "Error", Application.OK, Application.ERROR);
         return;
      }
      Transaction t = getTool().getTelespace().openTransaction(true);
      try {
	     Record r = recordSet.openRecord(recordID);
		 getTool().setLayout("Layout2");
		 nameEdit.setText(r.openFieldAsString("Name"));
	     emailEdit.setText(r.openFieldAsString("Email"));
		 titleEdit.setText(r.openFieldAsString("Title"));
		 categoryEdit.setText(r.openFieldAsString("Category"));
		 parentEdit.setText(r.openFieldAsString("Parent"));
		 createdEdit.setText(r.openFieldAsString("Created"));
		 textEdit.setText(r.openFieldAsString("Text"));
	     t.endRead();
		 // Set only after the record has been read, so Save replaces this ID only after a
		 // successful load.
		 editing = recordID;
   	  }
   	  catch (Exception e) {
         t.abort();
         Application.messageBox("Error reading record", "Error", Application.OK, Application.ERROR);
         // On a read failure the form is left and the table layout is shown again.
         getTool().setLayout("Layout");
      }
   }

// "CancelButton" was clicked
   if (name.equals("CancelButton") ) {
      getTool().setLayout("Layout");
   }

// "SaveButton" was clicked
   if (name.equals("SaveButton") ) {
      Transaction t = getTool().getTelespace().openTransaction(false);
      try {
         // All seven fields are copied from the form, so a replace overwrites the stored record
         // with the form's current contents.
         Record r = new Record();
         r.setFieldAsString("Name", nameEdit.getText());
         r.setFieldAsString("Email", emailEdit.getText());
         r.setFieldAsString("Title", titleEdit.getText());
		 r.setFieldAsString("Category", categoryEdit.getText());
		 r.setFieldAsString("Parent", parentEdit.getText());
		 r.setFieldAsString("Created", createdEdit.getText());
		 r.setFieldAsString("Text", textEdit.getText());
		 if (editing == null)
		    recordSet.addRecord(r);
		 else
		    recordSet.replaceRecord(editing, r);
		 t.commit();
	     // The table layout returns only after a successful commit; on failure the form stays open
	     // with the user's input.
	     getTool().setLayout("Layout");
      }
      catch (Exception e) {
         t.abort();
         Application.messageBox("Error saving record", "Error", Application.OK, Application.ERROR);
      }
    }

// "DeleteButton" was clicked
   if (name.equals("DeleteButton") ) {
   	  Double recordID = table.getIDOfFocusRow();
   	  if (recordID.doubleValue() == -1.0) {
      	 Application.messageBox("You have to choose a record", "Error", Application.OK, Application.ERROR);
         return;
      }
   	  int answer;
      // Only an answer of YES goes on to delete the record.
      answer = Application.messageBox("Are you sure you want to delete the record?", "Deleting", Application.YESNO, Application.QUESTION);
      if (answer != Application.YES) return;
      Transaction t = getTool().getTelespace().openTransaction(false);
	  try {
	     recordSet.removeRecord(recordID);
		 t.commit();
      } catch (Exception e) {
         t.abort();
         Application.messageBox("Error deleting record", "Error", Application.OK, Application.ERROR);
      }
   }
}


/**
 * Every change sets the flag, whatever its kind; nothing in this class clears it.
 */
public void onRecordSetChanged(RecordSetEngine rs, int deltaCode, Double id)
{
// whatever it was - we have some data now
   newData = true;
}


public void onDoubleClick(String name) {
	// Double-clicking the table opens the focused record for editing, exactly as the Edit button
	// does.
	if (name.equals("Table")) onClick("EditButton");
}


public void onPopupClick(String name, Component component, int x, int y)
{
   if (menu == null) {
   	  menu = new PopupMenu("Popup1", getTool());
      menu.add("Edit");
      menu.add("Delete");
   }
   menu.show(component, x, y);
}

public void onPopupItemClick(String menuName, String itemName)
{
   // The popup's "Edit" and "Delete" items run the same code as the Edit and Delete buttons.
   if (menuName.equals("Popup1") && itemName.equals("Edit")   ) onClick("EditButton");
   if (menuName.equals("Popup1") && itemName.equals("Delete") ) onClick("DeleteButton");
}

}
