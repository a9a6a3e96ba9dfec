/*
 * Manages a simple name and email list. Table shows the records of RecordSet, while Layout2 is the
 * form with NameEdit and EmailEdit used for both adding and editing. editing carries the ID of the
 * record opened by EditButton into SaveButton, or is null after AddButton so that Save adds
 * instead. Transactions here are opened on the tool's telespace rather than on the record set.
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

public class AddressBookDispatch extends Dispatch
{
	RecordSetEngine	recordSet;

	Button			addButton;
	Button			deleteButton;

	Edit			nameEdit;
	Edit			emailEdit;

	DataViewer		table;

	/**
	 * ID of the record loaded into the form; null means Save adds a new record.
	 */
	Double			editing;

	public void onSetUIProperties ()
	{
		super.onSetUIProperties();
		recordSet = (RecordSetEngine) getTool().getComponentContainer().
			openComponentByName("RecordSet");

		table = (DataViewer) getTool().getComponentContainer().
			openComponentByName("Table");

		nameEdit = (Edit) getTool().getComponentContainer().
			openComponentByName("NameEdit");

		emailEdit = (Edit) getTool().getComponentContainer().
			openComponentByName("EmailEdit");
	}

	public void onClick (String compName)
	{
		// *******************
		// Add button
		// *******************
		if (compName.equals("AddButton"))
		{
			editing = null;

			getTool().setLayout("Layout2");

			nameEdit.setText("");
			emailEdit.setText("");
		}

		// *******************
		// Edit button
		// *******************
		if (compName.equals("EditButton"))
		{
			// A value of -1.0 means no focused row, and the user gets an error box instead of a
			// silent return.
			Double rowID = table.getIDOfFocusRow();
			if (rowID.doubleValue() == -1.0)
			{
				Application.messageBox("You have to choose a record",
					"Error", Application.OK, Application.ERROR);
				return;
			}

			Transaction trans = getTool().getTelespace().openTransaction(true);

			try {
				Record rec = recordSet.openRecord(rowID);

				getTool().setLayout("Layout2");

				nameEdit.setText(rec.openFieldAsString("Name"));
				emailEdit.setText(rec.openFieldAsString("Email"));

				trans.endRead();

				// Assigned only after the read succeeds, so a failed read goes back to Layout
				// without changing editing.
				editing = rowID;
			} catch (Exception e) {
				trans.abort();
				Application.messageBox("Error reading record", "Error",
					Application.OK, Application.ERROR);
				getTool().setLayout("Layout");
			}
		}

		// *******************
		// Cancel button
		// *******************		
		if (compName.equals("CancelButton")) 
			getTool().setLayout("Layout");

		// *******************
		// Save button
		// *******************
		if (compName.equals("SaveButton"))
		{
			Transaction trans = getTool().getTelespace().openTransaction(
				false);

			try {
				// The saved record holds only Name and Email from the form; replaceRecord swaps
				// the whole stored record for it.
				Record rec = new Record();
				rec.setFieldAsString("Name", nameEdit.getText());
				rec.setFieldAsString("Email", emailEdit.getText());

				if (editing == null)
					recordSet.addRecord(rec);
				else
					recordSet.replaceRecord(editing, rec);

				trans.commit();

				// Reached only after commit, so a failed save leaves the form open after the error
				// box.
				getTool().setLayout("Layout");

			} catch (Exception e) {
				trans.abort();
				Application.messageBox("Error saving record", "Error",
					Application.OK, Application.ERROR);
			}
		}

		// ********************
		// Delete button
		// ********************
		if (compName.equals("DeleteButton"))
		{
			Double rowID = table.getIDOfFocusRow();
			if (rowID.doubleValue() == -1.0)
			{
				Application.messageBox("You have to choose a record",
					"Error", Application.OK, Application.ERROR);
				return;
			}

			int answer = Application.messageBox(
				"Are you sure you want to delete the record?", "Deleting",
				Application.YESNO, Application.QUESTION);

			// Any answer other than YES cancels before a transaction is opened.
			if (answer != Application.YES)
				return;

			Transaction trans = getTool().getTelespace().openTransaction(
				false);

			try {
				recordSet.removeRecord(rowID);
				trans.commit();

			} catch (Exception e) {
				trans.abort();
				Application.messageBox("Error deleting record",
					"Error", Application.OK, Application.ERROR);
			}
		}

	}
}
