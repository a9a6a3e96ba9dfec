/*
 * Lets the user add, edit and delete records of the "RecordSet" component using two layouts:
 * "Layout" shows the Table, and "Layout2" is a form with four text edits. onSetUIProperties must
 * run first because it looks up every component the click handlers use. The editing field links
 * the buttons: Add clears it, and a successful Edit read sets it to the loaded record's ID. Save
 * then adds a record when editing is null and replaces that ID otherwise. Each read or write runs
 * in a telespace transaction that is ended or committed on success and aborted on exception.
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

public class QuestionsDispatch extends Dispatch
{

	RecordSetEngine recordSet;
	Button addButton;
	Button deleteButton;
	Edit nameEdit;
	Edit emailEdit;
	Edit phoneEdit;
	Edit textEdit;
	/**
	 * Supplies the ID of the focused row, which is -1 when no row has focus.
	 */
	DataViewer table;
	/**
	 * This is null while the form holds a new record, and a record ID while it holds an existing
	 * one.
	 */
	Double editing;

	public void onSetUIProperties()
	{
		super.onSetUIProperties();
		
		recordSet = (RecordSetEngine) getTool().getComponentContainer()
				.openComponentByName("RecordSet");

		table = (DataViewer) getTool().getComponentContainer()
				.openComponentByName("Table");

		nameEdit = (Edit) getTool().getComponentContainer()
				.openComponentByName("NameEdit");
		emailEdit = (Edit) getTool().getComponentContainer()
				.openComponentByName("EmailEdit");
		phoneEdit = (Edit) getTool().getComponentContainer()
				.openComponentByName("PhoneEdit");
		textEdit = (Edit) getTool().getComponentContainer()
				.openComponentByName("TextEdit");

	}

	public void onClick(String name)
	{

		// Cleared before the form opens so that the next Save adds a record instead of replacing
		// the last one edited.
		if (name.equals("AddButton")) {
			editing = null;

			getTool().setLayout("Layout2");
			nameEdit.setText("");
			emailEdit.setText("");
			phoneEdit.setText("");
			textEdit.setText("");
		}

		if (name.equals("EditButton")) {

			Double id = table.getIDOfFocusRow();
			// With no focused row the handler returns before any transaction is opened.
			if (id.doubleValue() == -1) {
				Application.messageBox("You have to choose a record", "Error",
						Application.OK, Application.ERROR);
				return;
			}

			Record record;

			// Opened as a read transaction, so it is closed with endRead rather than commit.
			Transaction t = getTool().getTelespace().openTransaction(true);
			try {
				record = recordSet.openRecord(id);

				getTool().setLayout("Layout2");
				nameEdit.setText(record.openFieldAsString("Name"));
				emailEdit.setText(record.openFieldAsString("Email"));
				phoneEdit.setText(record.openFieldAsString("Phone"));
				textEdit.setText(record.openFieldAsString("Text"));

				t.endRead();

				// Set only after the read has ended, so a failed read never points Save at this
				// ID.
				editing = id;
			} catch (Exception e) {
				t.abort();
				Application.messageBox("Error reading record", "Error",
						Application.OK, Application.ERROR);
				// On a failed read the form is left and the list layout is shown again.
				getTool().setLayout("Layout");
				e.printStackTrace();
			}
		}

		if (name.equals("CancelButton")) {
			getTool().setLayout("Layout");
		}

		if (name.equals("SaveButton")) {

			Transaction t = getTool().getTelespace().openTransaction(false);
			try {
				// The record is built fresh from all four edits, so a replace overwrites every
				// field with the form's current text.
				Record record = new Record();

				record.setFieldAsString("Name", nameEdit.getText());
				record.setFieldAsString("Email", emailEdit.getText());
				record.setFieldAsString("Phone", phoneEdit.getText());
				record.setFieldAsString("Text", textEdit.getText());

				if (editing == null) {
					recordSet.addRecord(record);
				} else {
					recordSet.replaceRecord(editing, record);
				}

				t.commit();

				// The list is shown only after commit; if saving fails, the form stays open with
				// its text so the user can retry.
				getTool().setLayout("Layout");
			} catch (Exception e) {
				t.abort();
				Application.messageBox("Error saving record", "Error",
						Application.OK, Application.ERROR);
			}
		}

		if (name.equals("DeleteButton")) {
			Double id = table.getIDOfFocusRow();
			if (id.doubleValue() == -1) {
				Application.messageBox("You have to choose a record", "Error",
						Application.OK, Application.ERROR);
				return;
			}

			int answer = Application.messageBox(
					"Are you sure you want to delete the record?", "Deleting",
					Application.YESNO, Application.QUESTION);

			// Only answer YES goes on to delete.
			if (answer != Application.YES)
				return;

			Transaction t = getTool().getTelespace().openTransaction(false);
			try {
				// Deletes the focused row's ID; editing is not touched here, so it may still hold
				// this ID until Add or Edit changes it.
				recordSet.removeRecord(id);

				t.commit();

			} catch (Exception e) {
				t.abort();
				Application.messageBox("Error deleting record", "Error",
						Application.OK, Application.ERROR);
			}
		}
	}

}
