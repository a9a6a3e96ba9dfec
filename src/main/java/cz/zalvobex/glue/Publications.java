/*
 * Drives a form tool over two record sets: projects in RecordSet and their participants in
 * PartRecordSet, tied together by a ProjectKey string. onSetUIProperties must run before any event
 * handler, since it resolves the widgets and engines the handlers use. onClick receives button
 * names and switches between the list layout "Layout", the project form "Layout2" and the
 * participant form "PartLayout". It fills or reads the edits and writes records inside
 * transactions, committing on success and aborting on any exception. Double-click and popup events
 * reuse onClick by passing it a button name.
 */
package cz.zalvobex.glue;

import com.zenletia.jam.PopupMenu;
import com.zenletia.jam.TableConstraintEquality;
import com.zenletia.jam.TableConstraints;
import com.zenletia.jpeer.Application;
import com.zenletia.jpeer.Button;
import com.zenletia.jpeer.ComboBox;
import com.zenletia.jpeer.Component;
import com.zenletia.jpeer.DataViewer;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.DoubleEnum;
import com.zenletia.jpeer.Edit;
import com.zenletia.jpeer.Misc;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Telespace;
import com.zenletia.jpeer.Transaction;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Publications extends Dispatch  {

		RecordSetEngine recordSet, partRecordSet;
		
		Button addButton;
		Button deleteButton;
		Edit nameEdit;
		Edit affilEdit;
		Edit managerEdit;
		Edit descEdit;
		Edit namePartEdit;
		Edit emailEdit;
		Edit affilPartEdit;
		Edit fundingEdit;
		DataViewer table;
		DataViewer partTable;
		/**
		 * Record ID of the project open in the form, or null while a new project is being entered;
		 * SaveButton uses it to choose between adding and replacing.
		 */
		Double editing;
		/**
		 * Same role as editing for the participant form; DeletePartButton also reads it, so a
		 * participant can only be deleted after it was opened with EditPartButton.
		 */
		Double partEditing;
		/**
		 * Key shared by a project record and its participant records; the participant table is
		 * filtered on it and every saved participant is stamped with it.
		 */
		String projectKey;
		ComboBox status;
		ComboBox managerCombo;
		ComboBox filterStatusCombo;
		ComboBox cloneCombo;
		/**
		 * Maps a participant name to its record ID; rebuilt by setCloneCombo, where a later record
		 * with the same name replaces the earlier ID.
		 */
		protected HashMap clonePersons;
	
		/**
		 * Set by onRecordSetChanged whenever an observed record set reports a change; nothing in
		 * this class clears it.
		 */
		public boolean newData = false;
	
	public void onSetUIProperties() {
		
		super.onSetUIProperties();
		// otevřu si objekt RecordSet (uložená množina)
		// proměnný recordSet je typu RecordSetEngine, tak jak je definovaný v PEERApplikačního programového rozhraní (API)
		recordSet = (RecordSetEngine)getTool().getComponentContainer().openComponentByName("RecordSet");
		partRecordSet = (RecordSetEngine)getTool().getComponentContainer().openComponentByName("PartRecordSet");
		table = (DataViewer)getTool().getComponentContainer().openComponentByName("Table");
		partTable = (DataViewer)getTool().getComponentContainer().openComponentByName("PartTable");
		namePartEdit = (Edit)getTool().getComponentContainer().openComponentByName("NamePartEdit");
		affilPartEdit = (Edit)getTool().getComponentContainer().openComponentByName("AffiliationEdit");
		emailEdit = (Edit)getTool().getComponentContainer().openComponentByName("EmailEdit");
		nameEdit = (Edit)getTool().getComponentContainer().openComponentByName("NameEdit");
		affilEdit = (Edit)getTool().getComponentContainer().openComponentByName("AffilEdit");
		descEdit = (Edit)getTool().getComponentContainer().openComponentByName("DescEdit");
		fundingEdit = (Edit)getTool().getComponentContainer().openComponentByName("FundingEdit");
		status = (ComboBox)getTool().getComponentContainer().openComponentByName("StatusCombo");
		managerCombo = (ComboBox)getTool().getComponentContainer().openComponentByName("ManagerCombo");
		cloneCombo = (ComboBox)getTool().getComponentContainer().openComponentByName("ClonePartCombo");
		// partNames is created here, so setCloneCombo relies on this method having run first.
		partNames = new HashSet();

	}

		
	
	public void onClick(String name) {
		if (name.equals("ImportButton")){
			// A null file name means the dialog was cancelled, and nothing is changed.
			String fileName = Application.openFileDialog("Import", null, null, new String[] {"xml"});
			if (fileName != null){
				try{
					Document doc = Misc.parseDocument(new FileInputStream(fileName));
					// Only the first BiblioTable element is read; each of its Entry elements
					// becomes one record.
					Element root = (Element) doc.getElementsByTagName("BiblioTable").item(0);
					NodeList entries = root.getElementsByTagName("Entry");
					// Clearing runs in its own transaction and is committed before any entry is
					// added, so a failure here is logged and the import still goes on over
					// whatever remains.
					Transaction t = recordSet.openTransaction(false);
					try{
						// vymažu všechna stávající data
						DoubleEnum ids = recordSet.openRecordIDEnum();
						recordSet.removeMultipleRecords(ids);
						t.commit();
					}
					catch (Exception ex){
						t.abort();
						ex.printStackTrace();
					}
					// Each entry gets its own transaction, so a malformed entry is aborted and
					// logged without undoing the entries already added.
					for(int i = 0; i < entries.getLength(); i++){
						Element e = (Element)entries.item(i);
						t = recordSet.openTransaction(false);
						try{
							Record r = recordSet.createRecord();
							String title = "";
							String year = "";
							// A missing Title or Year element makes item(0) null and the access
							// throws, which lands in the catch and skips that entry; an element
							// with no child leaves the field as an empty string.
							Element field = (Element) e.getElementsByTagName("Title").item(0);
							if (field.getFirstChild() != null){
								title = field.getFirstChild().getNodeValue();
							}
							field = (Element) e.getElementsByTagName("Year").item(0);
							if (field.getFirstChild() != null){
								year = field.getFirstChild().getNodeValue();
							}
							r.setFieldAsString("Title", title);
							r.setFieldAsString("Year", year);
							// The whole Entry element is kept as XML next to the two extracted
							// text fields.
							r.setFieldAsElement("XmlData", e);
							recordSet.addRecord(r);
							t.commit();
						}
						catch (Exception ex){
							t.abort();
							ex.printStackTrace();
						}
					}
					// The count is the number of Entry elements found, including any that failed
					// to import.
					Application.messageBox("Added " + entries.getLength() + " records", "Import", Application.OK, Application.INFORMATION);
				}
				catch (IOException ex){
					ex.printStackTrace();
				}
			}
		}
		if (name.equals("CancelPartButton")){
			getTool().setLayout("Layout2");
		}
		// Clearing partEditing marks the participant form as a new record.
		if (name.equals("AddPartButton")){
			partEditing = null;
			getTool().setLayout("PartLayout");
			namePartEdit.setText("");
			affilPartEdit.setText("");
			emailEdit.setText("");
			setCloneCombo();
		}
		// A fresh key is generated for the new project and the participant table is filtered on
		// it, so only participants saved under this key are listed.
		if (name.equals("AddButton")){
			editing = null;
			getTool().setLayout("Layout2");
			nameEdit.setText("");
			affilEdit.setText("");
			managerCombo.setSelectionText(null);
			descEdit.setText("");
			fundingEdit.setText("");
			status.setSelectionText("Ongoing");
			projectKey = Telespace.generateID().toString();
			TableConstraints constraints = new TableConstraints();
			constraints.add(new TableConstraintEquality("ProjectKey", projectKey));
			partTable.setConstraints(constraints);
		}
		if (name.equals("EditButton")){
			Double id = table.getIDOfFocusRow();
			// -1 is the ID reported when no row has focus.
			if (id.doubleValue() == -1){
				Application.messageBox("You have to choose a record", "Error", Application.OK, Application.ERROR);
				return;
			}
			// true opens a read transaction, which is closed with endRead on success.
			Transaction transaction = recordSet.openTransaction(true);
			try{
				Record record = recordSet.openRecord(id);
				getTool().setLayout("Layout2");
				nameEdit.setText(record.openFieldAsString("Name"));
				affilEdit.setText(record.openFieldAsString("Affil"));
				managerCombo.setSelectionText(record.openFieldAsString("Manager"));
				fundingEdit.setText(record.openFieldAsString("Funding"));
				descEdit.setText(record.openFieldAsString("Desc"));
				status.setSelectionText(record.openFieldAsString("Status"));
				// A record without ProjectKey gets a newly generated key here; it is written to
				// the record only when SaveButton stores the project.
				if (record.hasField("ProjectKey")){
					projectKey = record.openFieldAsString("ProjectKey");
				}
				else{
					projectKey = Telespace.generateID().toString();
				}
				TableConstraints constraints = new TableConstraints();
				constraints.add(new TableConstraintEquality("ProjectKey", projectKey));
				partTable.setConstraints(constraints);
				transaction.endRead();
				// editing is set only after every field loaded, so a failed read leaves the
				// previous value in place.
				editing = id; 
			}
			catch(Exception e){
				transaction.abort();
				Application.messageBox("Error reading record", "Error", Application.OK, Application.ERROR);
			}
		}
		if (name.equals("EditPartButton")){
			Double id = partTable.getIDOfFocusRow();
			if (id.doubleValue() == -1){
				Application.messageBox("You have to choose a record", "Error", Application.OK, Application.ERROR);
				return;
			}
			Transaction transaction = partRecordSet.openTransaction(true);
			try{
				Record record = partRecordSet.openRecord(id);
				getTool().setLayout("PartLayout");
				namePartEdit.setText(record.openFieldAsString("Name"));
				affilPartEdit.setText(record.openFieldAsString("Affil"));
				emailEdit.setText(record.openFieldAsString("Email"));
				transaction.endRead();
				partEditing = id; 
				setCloneCombo();
			}
			catch(Exception e){
				transaction.abort();
				Application.messageBox("Error reading record", "Error", Application.OK, Application.ERROR);
			}
		}
		if (name.equals("CancelButton")){
			getTool().setLayout("Layout");
		}
		if (name.equals("SavePartButton")){
			// false opens a write transaction, needed for add or replace.
			Transaction transaction = partRecordSet.openTransaction(false);
			try{
				Record record = new Record();
				record.setFieldAsString("Name", namePartEdit.getText());
				record.setFieldAsString("Affil", affilPartEdit.getText());
				record.setFieldAsString("Email", emailEdit.getText());
				// Stamping projectKey ties the participant to the project currently open in
				// Layout2.
				record.setFieldAsString("ProjectKey", projectKey);
				if (partEditing == null) partRecordSet.addRecord(record); else partRecordSet.replaceRecord(partEditing, record);
				transaction.commit();
				// After the commit, the participant's name is added to the manager combo as a
				// choice.
				managerCombo.addUniqueItem(namePartEdit.getText());
				getTool().setLayout("Layout2");
			}
			catch(Exception e){
				transaction.abort();
				Application.messageBox("Error saving record", "Error", Application.OK, Application.ERROR);
				e.printStackTrace();
			}
		}
		if (name.equals("SaveButton")){
			Transaction transaction = recordSet.openTransaction(false);
			try{
				Record record = new Record();
				record.setFieldAsString("Name", nameEdit.getText());
				record.setFieldAsString("Affil", affilEdit.getText());
				record.setFieldAsString("Manager", managerCombo.getSelectionText());
				record.setFieldAsString("Funding", fundingEdit.getText());
				record.setFieldAsString("Desc", descEdit.getText());
				record.setFieldAsString("Status", status.getSelectionText());
				record.setFieldAsString("ProjectKey", projectKey);
				// A new project is added; an opened one is replaced under its existing record ID.
				if (editing == null) recordSet.addRecord(record); else recordSet.replaceRecord(editing, record);
				transaction.commit();
				getTool().setLayout("Layout");
			}
			catch(Exception e){
				transaction.abort();
				Application.messageBox("Error saving record", "Error", Application.OK, Application.ERROR);
				e.printStackTrace();
			}
		}
		if (name.equals("DeleteButton")){
			Double id = table.getIDOfFocusRow();
			if (id.doubleValue() == -1){
				Application.messageBox("You have to choose a record", "Error", Application.OK, Application.ERROR);
				return;
			}
			// An answer of YES confirms the delete. Any other value cancels it.
			int answer = Application.messageBox("Are you sure you want to delete the record?", "Deleting", Application.YESNO, Application.QUESTION);
			if (answer != Application.YES) return;
			Transaction transaction = recordSet.openTransaction(false);
			try{
				recordSet.removeRecord(id);
				transaction.commit();
			}
			catch(Exception e){
				transaction.abort();
				Application.messageBox("Error deleting record", "Error", Application.OK, Application.ERROR);
			}
		}

		if (name.equals("DeletePartButton")){
			// The participant deleted is the one opened in the form, not the focused table row.
			Double id = partEditing;
			if (id == null || id.doubleValue() == -1){
				Application.messageBox("You have to choose a record", "Error", Application.OK, Application.ERROR);
				return;
			}
			int answer = Application.messageBox("Are you sure you want to delete the record?", "Deleting", Application.YESNO, Application.QUESTION);
			if (answer != Application.YES) return;
			Transaction transaction = partRecordSet.openTransaction(false);
			try{
				partRecordSet.removeRecord(id);
				transaction.commit();
				getTool().setLayout("Layout2");
			}
			catch(Exception e){
				transaction.abort();
				Application.messageBox("Error deleting record", "Error", Application.OK, Application.ERROR);
			}
		}
	}

	
	/**
	 * Changes reported by components are ignored.
	 */
	public void onChange(String name){

		
	}
	
	/**
	 * Any change on any observed record set just raises newData; type and id are not read.
	 */
	public void onRecordSetChanged( RecordSetEngine engine, int type, Double id)
	  {
	    newData = true;
	  }


	
	/**
	 * Double-clicks reuse the button handlers, so Table and PartTable behave like EditButton and
	 * EditPartButton.
	 */
	public void onDoubleClick(String name) {
		if (name.equals("Table")){
			onClick("EditButton");
		}
		if (name.equals("PartTable")){
			onClick("EditPartButton");
		}
		// Removing the constraints makes the participant table list participants of all projects.
		if (name.equals("PartStatic")){
			partTable.setConstraints(null);
		}
	}
	
	/**
	 * Built lazily on the first popup request and reused after that.
	 */
	protected PopupMenu menu;
	
	public void onPopupClick(String name, Component c, int x, int y) {
		if (menu == null) {
			menu = new PopupMenu("Popup1", getTool());
			menu.add("Edit");
			menu.add("Delete");
		}
		menu.show(c, x, y);
	}
	
	/**
	 * Items are matched by menu and item name, so the labels added in onPopupClick must stay in
	 * step with these strings.
	 */
	public void onPopupItemClick(String name, String item) {
		if (name.equals("Popup1") && item.equals("Edit")) onClick("EditButton");
		if (name.equals("Popup1") && item.equals("Delete")) onClick("DeleteButton");
	}
	
	/**
	 * Names from every participant record scanned by setCloneCombo; it is only ever added to.
	 */
	protected Set partNames;
	
	/**
	 * Rebuilds the clone combo from all participant records, not only those of the current
	 * project, inside a read transaction. On a failed read the combo keeps whatever was added
	 * before the error, and the selection is cleared in both cases.
	 */
	protected void setCloneCombo(){
		cloneCombo.reset();
		clonePersons = new HashMap();
		Transaction t = partRecordSet.openTransaction(true);
		try{
			RecordEnum re = partRecordSet.openRecordEnum();
			while (re.hasMore()){
				Record r = re.openNext();
				partNames.add(r.openFieldAsString("Name"));
				cloneCombo.addUniqueItem(r.openFieldAsString("Name"));
				clonePersons.put(r.openFieldAsString("Name"), r.getRecordID());
			}
		 t.endRead();
		}
		catch(Exception e){
			t.abort();
			e.printStackTrace();
		}
		cloneCombo.setSelectionText(null);
	}
	
}
