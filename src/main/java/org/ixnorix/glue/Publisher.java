/*
 * Lists records with title, category, intro, text, validity dates and two flags in a table, and
 * edits them in a second layout. onSetUIProperties looks up every component by name, fills the
 * category filter from existing records, sorts the table and applies role-based button states;
 * initDone holds back onChange until that finishes. Add and Edit switch to "Layout2" and fill the
 * editors, and editing tells Save whether to add a new record or replace the loaded one.
 * Double-clicks and popup items go back through onClick. Reads use transactions ended with
 * endRead, writes use ones that are committed, and any failure aborts.
 */
package org.ixnorix.glue;

import com.zenletia.jam.PopupMenu;
import com.zenletia.jam.TableConstraintEquality;
import com.zenletia.jam.TableConstraints;
import com.zenletia.jamx.RichEdit;
import com.zenletia.jpeer.Application;
import com.zenletia.jpeer.Button;
import com.zenletia.jpeer.ComboBox;
import com.zenletia.jpeer.Component;
import com.zenletia.jpeer.DataViewer;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.Edit;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.TextComponent;
import com.zenletia.jpeer.Transaction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.ixnorix.Datum;

public class Publisher extends Dispatch {
	
	RecordSetEngine recordSet;
	Button saveButton, addButton, editButton, deleteButton, approvedButton, webServicesButton;
	Edit titleEdit, categoryEdit, introEdit;
	TextComponent validFromEdit, validToEdit;
	RichEdit textEdit;
	DataViewer table;
	/**
	 * ID of the record loaded by Edit, or null after Add; Save uses it to choose between addRecord
	 * and replaceRecord.
	 */
	Double editing;
	/**
	 * Record object loaded by Edit; Save writes the editor values into it before replaceRecord.
	 */
	Record editingRecord;
	ComboBox filterCombo;
	public boolean newData = false;
	/**
	 * Built on the first table popup and reused afterwards.
	 */
	protected PopupMenu menu;
	/**
	 * Stays false during setup, so the onChange call made from onRoleChanged in onSetUIProperties
	 * returns at once.
	 */
	protected boolean initDone = false;
	
	public void onSetUIProperties() {
		super.onSetUIProperties();
		Button button = (Button) getTool().getComponentContainer().openComponentByName("ExportRTButton");
		recordSet = (RecordSetEngine) getTool().getComponentContainer().openComponentByName("RecordSet");
		table = (DataViewer) getTool().getComponentContainer().openComponentByName("Table");
		saveButton = (Button) getTool().getComponentContainer().openComponentByName("SaveButton");
		addButton = (Button) getTool().getComponentContainer().openComponentByName("AddButton");
		deleteButton = (Button) getTool().getComponentContainer().openComponentByName("DeleteButton");
		editButton = (Button) getTool().getComponentContainer().openComponentByName("EditButton");
		titleEdit = (Edit) getTool().getComponentContainer().openComponentByName("TitleEdit");
		categoryEdit = (Edit) getTool().getComponentContainer().openComponentByName("CategoryEdit");
		introEdit = (Edit) getTool().getComponentContainer().openComponentByName("IntroEdit");
		textEdit = (RichEdit) getTool().getComponentContainer().openComponentByName("TextEdit");
		validFromEdit = (TextComponent) getTool().getComponentContainer().openComponentByName("ValidFromEdit");
		validToEdit = (TextComponent) getTool().getComponentContainer().openComponentByName("ValidToEdit");
		filterCombo = (ComboBox) getTool().getComponentContainer().openComponentByName("FilterCombo");
		approvedButton = (Button) getTool().getComponentContainer().openComponentByName("ApprovedButton");
		webServicesButton = (Button) getTool().getComponentContainer().openComponentByName("WebServicesButton");
		// onChange compares against this exact text to clear the filter, so the strings must stay
		// identical.
		filterCombo.addItem("- All categories -");
		filterCombo.setSelectionText("- All categories -");
		// Read all records to collect the categories
		Transaction t = recordSet.openTransaction(true);
		try {
			RecordEnum re = recordSet.openRecordEnum();
			while (re.hasMore()) {
				Record r = re.openNext();
				// One combo entry per distinct category, so records in two categories give three
				// items counting "- All categories -".
				filterCombo.addUniqueItem(r.openFieldAsString("Category"));
			}
			t.endRead();
		} catch(Exception e) {
			t.abort();
			e.printStackTrace();
			Application.messageBox("Error reading record", "Error", Application.OK, Application.ERROR);
		}
		// Default order
		table.sortByColumn("Title");
		// Initial setting of UI
		onRoleChanged(getTool().getTelespace().getRole());
		// Set only after the initial role setup, whose onChange call was therefore skipped.
		initDone = true;
	}
	
	/**
	 * Every role except "Reader" enables Save, Add and Delete; onChange then narrows Delete for
	 * Members to rows they wrote. A NullPointerException, such as from a null role, is swallowed
	 * and leaves the buttons partly set.
	 */
	public void onRoleChanged(String role) {
		try {
			boolean editable = !role.equals("Reader");
			saveButton.setEnabled(editable);
			addButton.setEnabled(editable);
			deleteButton.setEnabled(editable);
			onChange(table.getName());
		} catch (NullPointerException e) {}
	}
	
	public void onClick(String name) {
		if (name.equals("ExportRTButton")) {
			Double id = table.getIDOfFocusRow();
			// -1 means no row has focus.
			if(id == -1) {
				Application.messageBox("You have to choose a record", "Error", Application.OK, Application.ERROR);
				return;
			}
			Transaction t = recordSet.openTransaction(true);
			try {
				Record record = recordSet.openRecord(id);
				// Records without a RichText field fall back to their plain Text.
				if (record.hasField("RichText")) textEdit.setElement(record.openFieldAsElement("RichText"));
				else textEdit.setText(record.openFieldAsString("Text")); 
				// The read ends before the file dialog, so the transaction is not held while the
				// user chooses a file.
				t.endRead();
				String fileName = Application.saveFileDialog("Save as", null, null, new String[] { "html" });
				if (fileName != null) {
					OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(fileName), "UTF8");
					// Pictures go beside the page, which refers to them by their bare file names.
					textEdit.export(w, 1, new File(fileName).getParent());
					w.close();
				}
			} catch(Exception e) {
				t.abort();
				e.printStackTrace();
				Application.messageBox("Error reading record", "Error", Application.OK, Application.ERROR);
			}
		}
		if (name.equals("FilterButton")) {
			TableConstraints tc = new TableConstraints();
			// Fixed equality filter on Category "ski"; NoFilterButton removes all constraints by
			// passing null.
			tc.add(new TableConstraintEquality("Category", "ski"));
			table.setConstraints(tc);
		}
		if (name.equals("NoFilterButton")) {
			table.setConstraints(null);
		}
		if (name.equals("AddButton")) {
			// null marks the form as new, so Save calls addRecord.
			editing = null;
			getTool().setLayout("Layout2");
			titleEdit.setText("");
			categoryEdit.setText("");
			introEdit.setText("");
			textEdit.setText("");
			approvedButton.setSelected(false);
			webServicesButton.setSelected(false);
			// Both validity fields start with the text of a fresh Datum.
			validFromEdit.setText(new Datum().toString());
			validToEdit.setText(new Datum().toString());
			// Re-enabled for non-Readers because Edit may have disabled Save for a Member viewing
			// another author's record.
			if (!getTool().getTelespace().getRole().equals("Reader")) saveButton.setEnabled(true);
		}
		if (name.equals("EditButton")) {
			Double id = table.getIDOfFocusRow();
			if(id == -1) {
				Application.messageBox("You have to choose a record", "Error", Application.OK, Application.ERROR);
				return;
			}
			Transaction t = recordSet.openTransaction(true);
			try {
				Record record = recordSet.openRecord(id);
				getTool().setLayout("Layout2");
				titleEdit.setText(record.openFieldAsString("Title"));
				categoryEdit.setText(record.openFieldAsString("Category"));
				introEdit.setText(record.openFieldAsString("Intro"));
				if (record.hasField("RichText")) textEdit.setElement(record.openFieldAsElement("RichText"));
				else textEdit.setText(record.openFieldAsString("Text")); 
				validFromEdit.setText(record.openFieldAsString("ValidFrom"));
				validToEdit.setText(record.openFieldAsString("ValidTo"));
				// Flags are stored as "1" or "0"; a missing field or any other value leaves the
				// toggle off.
				if (record.hasField("Approved") && record.openFieldAsString("Approved").equals("1")) approvedButton.setSelected(true);
				else approvedButton.setSelected(false);
				if (record.hasField("WebServices") && record.openFieldAsString("WebServices").equals("1")) webServicesButton.setSelected(true);
				else webServicesButton.setSelected(false);
				String author = record.openFieldAsString("_Author_");
				String role = getTool().getTelespace().getRole();
				// Only Members are restricted to their own records, matched by member ID string;
				// for other roles Save keeps the state set by onRoleChanged.
				if (author != null && role.equals("Member")) {
					saveButton.setEnabled(author.equals(getTool().getTelespace().getTransceiver().getTelespaceMember().getID().toString()));
				}
				t.endRead();
				// Set only after a successful read, so a failed load leaves the previous target in
				// place.
				editing = id;
				editingRecord = record;
			} catch(Exception e) {
				t.abort();
				e.printStackTrace();
				Application.messageBox("Error reading record", "Error", Application.OK, Application.ERROR);
			}
		}
		if (name.equals("CancelButton")) {
			getTool().setLayout("Layout");
		}
		if (name.equals("SaveButton")) {
			// Write transaction: committed on success, aborted on any exception.
			Transaction t = recordSet.openTransaction(false);
			try {
				// Edit reuses the loaded record object; Add starts from an empty Record.
				Record record = editing == null ? new Record() : editingRecord;
				record.setFieldAsString("Title", titleEdit.getText());
				record.setFieldAsString("Category", categoryEdit.getText());
				// The category joins the filter list before the commit, through the same
				// addUniqueItem used at setup.
				filterCombo.addUniqueItem(categoryEdit.getText());
				record.setFieldAsString("ValidFrom", validFromEdit.getText());
				record.setFieldAsString("ValidTo", validToEdit.getText());
				record.setFieldAsString("Intro", introEdit.getText());
				// Both plain and rich text are stored, matching the RichText-then-Text fallback in
				// Edit and export.
				record.setFieldAsString("Text", textEdit.getText());
				record.setFieldAsElement("RichText", textEdit.getElement());
				record.setFieldAsString("Approved", approvedButton.isChecked() ? "1" : "0");
				record.setFieldAsString("WebServices", webServicesButton.isChecked() ? "1" : "0");
				if(editing == null) recordSet.addRecord(record);
				else recordSet.replaceRecord(editing, record);
				t.commit();
				// The table layout returns only after a successful commit; on error the form stays
				// open with its entries.
				getTool().setLayout("Layout");
			} catch(Exception e) {
				t.abort();
				Application.messageBox("Error saving record", "Error", Application.OK, Application.ERROR);
			}
		}
		if (name.equals("DeleteButton")) {
			Double id = table.getIDOfFocusRow();
			if(id == -1) {
				Application.messageBox("You have to choose a record", "Error", Application.OK, Application.ERROR);
				return;
			}
			// Asked only after a row is confirmed focused.
			int r = Application.messageBox("Are you sure you want to delete the record?", "Deleting", Application.YESNO, Application.QUESTION);
			// Any answer other than YES cancels the delete.
			if (r != Application.YES) return;
			Transaction t = recordSet.openTransaction(false);
			try {
				recordSet.removeRecord(id);
				t.commit();
			} catch(Exception e) {
				t.abort();
				Application.messageBox("Error deleting record", "Error", Application.OK, Application.ERROR);
			}
			
		}
	}
	
	public void onRecordSetChanged(RecordSetEngine engine, int operation, Double id) {
		// Every change reported by the record set just raises this flag.
		newData = true;
	}
	
	public void onDoubleClick(String name) {
		// A table double-click behaves like the Edit button.
		if (name.equals("Table")) onClick("EditButton");
	}

	public void onChange(String name) {
		// Ignores events raised while components are still being filled during setup.
		if (!initDone) return;
		if (name.equals(table.getName())) {
			// Nastaveni delete tlacitka podle autora
			if (getTool().getTelespace().getRole().equals("Member")) {
				Double id = table.getIDOfFocusRow();
				if(id != -1) {
					// When the record set is already locked, the read runs under the existing
					// lock; t stays null, so neither endRead nor abort is called.
					Transaction t = recordSet.isLocked() ? null : recordSet.openTransaction(true);
					try {
						Record record = recordSet.openRecord(id);
						String author = record.openFieldAsString("_Author_");
						deleteButton.setEnabled(author.equals(getTool().getTelespace().getTransceiver().getTelespaceMember().getID().toString()));
						if (t != null) t.endRead();
					} catch(Exception e) {
						// A failed read, including a null author, leaves Delete as it was.
						if (t != null) t.abort();
					}
				}
			}
		}
		else if (name.equals("FilterCombo")) {
			// The sentinel entry clears all constraints; any other selection filters on exact
			// Category equality.
			if (filterCombo.getSelectionText().equals("- All categories -")) table.setConstraints(null);
			else {
				TableConstraints tc = new TableConstraints();
				tc.add(new TableConstraintEquality("Category", filterCombo.getSelectionText()));
				table.setConstraints(tc);
			}
		}
	}
	
	public void onPopupClick(String name, Component component, int x, int y) {
		if (name.equals("Table")) {
			if (menu == null) {
				// Its name "Popup1" is what onPopupItemClick matches.
				menu = new PopupMenu("Popup1", getTool());
				menu.add("Edit");
				menu.add("Delete");
			}
			menu.show(component, x, y);
		}
		else super.onPopupClick(name, component, x, y);
	}
	
	public void onPopupItemClick(String name, String caption) {
		// Menu items go through the same paths as the Edit and Delete buttons, including the
		// focused-row check.
		if (name.equals("Popup1") && caption.equals("Edit")) onClick("EditButton");
		else if (name.equals("Popup1") && caption.equals("Delete")) onClick("DeleteButton");
		else super.onPopupItemClick(name, caption);
	}
	
}
