package com.zenletia.jam.glue;

import com.zenletia.jpeer.Application;
import com.zenletia.jpeer.Button;
import com.zenletia.jpeer.ComboBox;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.Edit;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Transaction;

import java.util.HashMap;

/**
 * Dispatch handler for a notepad tool. Each note is a record with "Name" and "Text" fields, the
 * combo lists note names, and editingName/editingNote hold the note currently shown.
 */
public class NotepadGlue extends Dispatch
{
	protected RecordSetEngine textRecordSet;
	protected Edit textEdit;
	protected ComboBox namesCombo;
	protected boolean initDone = false;
	
	/**
	 * Null while the shown note has no stored record; Save then adds a record and keeps its ID, so
	 * later saves replace that record.
	 */
	protected Double editingNote;
	protected String editingName;
	
	/** Note name by record ID: a removed record can no longer be read, so its name is kept here. */
	protected HashMap names = new HashMap();
	
	protected Button addButton;
	protected Button saveButton;
	protected Button deleteButton;
	
	public void onSetUIProperties()
	{		
		//--- Retrieve GUI components ---
		
		textRecordSet = (RecordSetEngine) getTool().getComponentContainer().openComponentByName("TextRecordSet");
		textEdit = (Edit) getTool().getComponentContainer().openComponentByName("TextEdit");
		namesCombo = (ComboBox) getTool().getComponentContainer().openComponentByName("NamesCombo");
		
		addButton = (Button) getTool().getComponentContainer().openComponentByName("NewButton");
		saveButton = (Button) getTool().getComponentContainer().openComponentByName("SaveButton");
		deleteButton = (Button) getTool().getComponentContainer().openComponentByName("DeleteButton");
		
		//--- Populate combo with notes from database ---

		Transaction tr = textRecordSet.openTransaction(true);
		
		// Read transactions (opened with true) close with endRead; on any failure the transaction
		// is aborted so it is not left open.
		try {
			RecordEnum enumerator = textRecordSet.openRecordEnum();
			
			while(enumerator.hasMore())
			{
				// Retrieve next record and add the name of the record to the list:
				Record record = enumerator.openNext();
				String name = record.openFieldAsString("Name");
				
				names.put(record.getRecordID(), name);
				
				// addUniqueItem keeps one combo entry per name even when several records share
				// that name.
				namesCombo.addUniqueItem(name);
			}
			
			tr.endRead();
		}
		catch (Exception e) {
			tr.abort();
			
			// Print the stack trace for a verbose error description
			e.printStackTrace();
		}
		
		//--- Disable edit, save and delete controls if the user is a reader ---
		
		onRoleChanged(getTool().getTelespace().getRole());
		
		// Mark initialization as done:
		
		initDone = true;
	}
	
	public void onRoleChanged(String role)
	{
		// onSetUIProperties calls this method itself once the buttons are fetched, so the starting
		// role is still applied.
		if(deleteButton != null) // Verifies that the property was called from the layout initialization and not other
		{
			// Every role except "Reader" enables all three buttons; for "Member" the per-note
			// ownership check in onChange narrows Save and Delete again.
			boolean editable = !role.equals("Reader");
			
			addButton.setEnabled(editable);
			saveButton.setEnabled(editable);
			deleteButton.setEnabled(editable);	
		}
	}
	
	/**
	 * Removed takes the record's name out of the combo and Added puts it in; any other kind is
	 * ignored. This peer's Delete and a removal on another member's peer both arrive here.
	 */
	public void onRecordSetChanged(RecordSetEngine recordSet, int kind, Double recordID)
	{
		//--- Add the note name to the combo ---
		
		if(recordSet == textRecordSet)
		{
			if(kind == RecordSetEngine.Removed)
				namesCombo.removeItem((String) names.remove(recordID));
			
			if(kind == RecordSetEngine.Added)
			{
				String name = recordSet.openRecord(recordID).openFieldAsString("Name");
				names.put(recordID, name);
				namesCombo.addUniqueItem(name);
			}
		}
	}
	
	public void onClick(String name)
	{
		//--- Action for New button ---
		
		if(name.equals("NewButton"))
		{			
			String noteName = Application.inputBox("Enter a name for the new note", "New note", "New note");
			
			// Cancel was pressed or no text inputted:
			if(noteName == null || noteName.equals(""))
				return;
			
			// A note with this name was found in the combo:
			if(namesCombo.contains(noteName))
			{
				Application.messageBox("A note with this name already exists.", "Cannot create note", Application.OK, Application.ERROR);
				return;
			}
			
			//--- Reset the controls for the new note ---
			
			textEdit.setText("");
			// The name exists only in the combo until Save stores a record for it.
			namesCombo.addUniqueItem(noteName);
			namesCombo.setSelectionText(noteName);
			
			// Set the note name which is being edited:
			editingName = noteName;
		}
		
		//--- Action for Save button ---
		
		if(name.equals("SaveButton"))
		{
			// Verify that there is a note to save:
			
			if(editingName == null)
			{
				Application.messageBox("No note to save.", "Cannot save note", Application.OK, Application.ERROR);
				return;
			}
			
			//--- Create new record for the note and its text ---

			Transaction tr = textRecordSet.openTransaction(false);
			
			try {
				// Save always builds a whole new record from the name and text, then either adds
				// it or replaces the stored one.
				Record record = textRecordSet.createRecord();
				
				// Put the name and text to the record:
				record.setFieldAsString("Name", editingName);
				record.setFieldAsString("Text", textEdit.getText());
				
				// Check if this is a new note:
				if(editingNote == null)
				{
					// Add the record to the record set and get its ID:
					textRecordSet.addRecord(record);
					// The ID is read after addRecord so the next Save replaces this record instead
					// of adding a second one.
					editingNote = record.getRecordID();
				}
				else
					// Otherwise replace the old record with the new one.
					textRecordSet.replaceRecord(editingNote, record);
				
				tr.commit();
			}
			catch (Exception e) {
				tr.abort();
				e.printStackTrace();
			}
		}
		
		//--- Action for Delete button ---
		
		if(name.equals("DeleteButton"))
		{			
			// Verify that there is a note to delete:
			
			if(editingNote == null)
			{
				Application.messageBox("No note to delete.", "Cannot save note", Application.OK, Application.ERROR);
				return;
			}
			
			// Confirmation box:
			
			int answer = Application.messageBox(
				"Are you sure you want to delete the note?", 
				"Delete note", 
				Application.YESNO, 
				Application.QUESTION);
			
			// User has responded with No:
			if(answer != Application.YES)
				return;
			
			Transaction tr = textRecordSet.openTransaction(false);
			
			try {
				// NamesCombo is updated through recordSetChanged; the combo then selects another
				// note, which onChange loads, so the fields are cleared after the removal.
				textRecordSet.removeRecord(editingNote);
				
				// After removal nothing is being edited, so Save reports "No note to save" until a
				// note is created or picked.
				editingName = null;
				editingNote = null;
				textEdit.setText("");
				
				tr.commit();
			}
			catch (Exception e) {
				tr.abort();
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Changes raised while onSetUIProperties fills the combo are ignored until initDone is set.
	 */
	public void onChange(String name)
	{
		// Check init phase:	
		
		if(!initDone)
			return;
		
		// Controls available:
		
		//     NamesCombo - Combo displaying existing notes   
		
		//--- Action for members selection of notes ---
		
		if(name.equals("NamesCombo"))
		{
			// Retrieve the name of the selected item in the combo:
			String selectedName = namesCombo.getSelectionText();
			
			// May be a new selection with no name:
			if(selectedName == null)
				return;
			
			//--- Search for the record and display text ---
			
			Transaction tr = textRecordSet.openTransaction(true);
			
			try {
				// Enumerate over all records in the record set:
				RecordEnum enumerator = textRecordSet.openRecordEnum();
				
				// When no record has the selected name, the text is cleared and the name is
				// treated as an unsaved note with a null editingNote. A later match overwrites
				// this.
				boolean isAvailable = false;
				while(enumerator.hasMore())
				{
					Record record = enumerator.openNext();
					
					// Check if the names match:
					if(selectedName.equals(record.openFieldAsString("Name")))
					{
						// Display text for this note
						textEdit.setText(record.openFieldAsString("Text"));
						
						// Set the note name which is being edited:
						editingName = selectedName;
						
						// Set the current note:
						editingNote = record.getRecordID();
						
						// "_Author_" holds the writer's member ID as a string and is compared with
						// the current member's ID.
						String authorRecordRef = record.openFieldAsString("_Author_");
						isAvailable = true;						
						
						// Members may edit only their own notes
						if(	getTool().getTelespace().getRole().equals("Member"))
						{
							// Only the "Member" role is checked; other non-Reader roles keep the
							// button states set by onRoleChanged.
							boolean isOwn = authorRecordRef.equals( getTool().getTelespace().getTransceiver().getTelespaceMember().getID().toString());
							
							// Disable the edit, save and delete controls if this record is not written by the telespace member
							// Or enable them in the opposite case
							
							saveButton.setEnabled(isOwn);
							deleteButton.setEnabled(isOwn);
						}
						
						// The first record with a matching name wins.
						break;
					}
					
					// If no record was found we will empty the text edit and name again
					// It isn't the same time to do this in the enumeration because there may be other note having the same name
					else if(!isAvailable)
					{
						textEdit.setText("");
						editingName = selectedName;
						editingNote = null;
					}
				}
				
				tr.endRead();
			}
			catch (Exception e) {
				tr.abort();
				e.printStackTrace();
			}
		}
	}
}
