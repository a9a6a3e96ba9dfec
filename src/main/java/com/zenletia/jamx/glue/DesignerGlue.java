/*
 * Edits a five-level design (tools, their forms and views, and the fields and columns under those)
 * held in record sets, and turns the selected tool into an XML tool template plus the Java source
 * of its event handler. The event handlers share the editing* IDs as the current selection: null
 * means the next save adds a record, and an ID means it replaces that record. onSetUIProperties
 * must run before any event, because every handler uses the components it resolves. GenerateButton
 * leads to generate, which has writeClass print a handler that looks up components by the names
 * that getDynamicComponents and getComponents give them.
 */
package com.zenletia.jamx.glue;

import com.zenletia.appmodel.ApplicationModel;
import com.zenletia.appmodel.ApplicationModelFactory;
import com.zenletia.appmodel.DocApplicationModel;
import com.zenletia.appmodel.doc.Column;
import com.zenletia.appmodel.doc.Field;
import com.zenletia.appmodel.doc.Form;
import com.zenletia.appmodel.doc.View;
import com.zenletia.jam.TableConstraintEquality;
import com.zenletia.jam.TableConstraints;
import com.zenletia.jpeer.Application;
import com.zenletia.jpeer.ComboBox;
import com.zenletia.jpeer.DataViewer;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.Edit;
import com.zenletia.jpeer.Layout;
import com.zenletia.jpeer.Misc;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Transaction;
import com.zenletia.toom.Button;
import com.zenletia.toom.Component;
import com.zenletia.toom.ComponentFactory;
import com.zenletia.toom.ComponentRenderer;
import com.zenletia.toom.ListBox;
import com.zenletia.toom.StaticBox;
import com.zenletia.toom.TableCell;
import com.zenletia.toom.TableRow;
import com.zenletia.toom.TreeList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.ixnorix.DatumTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The tool's UI calls these on* methods with the name of the component that raised the event, and
 * each method branches on that name with string equality, so a component name the code does not
 * list has no effect.
 */
public class DesignerGlue extends Dispatch {
	
	/**
	 * Each level has a record set and a viewer. onDoubleClick and onChange narrow a child viewer
	 * with setConstraints to the rows of the selected parent, so the viewers only show rows whose
	 * ToolID, FormID or ViewID match the current selection.
	 */
	protected RecordSetEngine projectRecordSet;
	protected RecordSetEngine formsRecordSet;
	protected RecordSetEngine fieldsRecordSet;
	protected RecordSetEngine viewsRecordSet;
	protected RecordSetEngine columnsRecordSet;
	protected DataViewer projectViewer;
	protected DataViewer formsViewer;
	protected DataViewer fieldsViewer;
	protected DataViewer viewsViewer;
	protected DataViewer columnsViewer;
	
	/**
	 * The tool* edits mirror the six stored columns of a tool record. The *ToolIDEdit, *FormIDEdit
	 * and *ViewIDEdit fields are stamped with parent IDs before a child layout is saved, which is
	 * how a new child record gets its foreign keys.
	 */
	protected Edit toolNameEdit;
	protected Edit toolClassEdit;
    protected Edit toolFinalClassEdit;
    protected Edit toolFileEdit;
    protected Edit toolWebPathEdit;
    protected Edit toolClassFileEdit;
	protected Edit fieldNameEdit;
	protected Edit fieldHideWhenEdit;
	protected Edit fieldDefaultValueEdit;
	protected Edit formToolIDEdit;
	protected Edit viewToolIDEdit;
	protected Edit fieldToolIDEdit;
	protected Edit fieldFormIDEdit;
	protected Edit fieldConnectionEdit;
	protected Edit columnToolIDEdit;
	protected Edit columnViewIDEdit;
	protected ComboBox fieldTypeCombo;
	
	/**
	 * Set only at the end of onSetUIProperties. onChange returns early until then, so change
	 * events raised while the components are still being resolved cannot reach fields that are
	 * still null.
	 */
	protected boolean initDone = false;

	/**
	 * Record IDs of the rows now being edited at each level. null means "new record", so the
	 * matching Save branch calls addRecord instead of replaceRecord. Child actions also test the
	 * parent's ID: new forms and views need editingProject, new fields need editingForm, and new
	 * columns need editingView.
	 */
	protected Double editingProject = null;
	protected Double editingForm = null;
	protected Double editingField = null;
	protected Double editingView = null;
	protected Double editingColumn = null;
	
	/**
	 * Layout returned by the last setLayout call for a child editor. SaveFieldButton and
	 * SaveColumnButton read their inputs from it, not from getCurrentLayout.
	 */
	protected Layout openedLayout;

    /**
     * Resolves every named component once from the tool's container and casts it to the type the
     * handlers expect. It then sorts the viewers so that tools, forms and views list by Name,
     * while fields and columns list by their Order column.
     */
    public void onSetUIProperties() {
		projectRecordSet = (RecordSetEngine) getTool().getComponentContainer().openComponentByName("ProjectRecordSet");
		formsRecordSet = (RecordSetEngine) getTool().getComponentContainer().openComponentByName("FormsRecordSet");
		fieldsRecordSet = (RecordSetEngine) getTool().getComponentContainer().openComponentByName("FieldsRecordSet");
		viewsRecordSet = (RecordSetEngine) getTool().getComponentContainer().openComponentByName("ViewsRecordSet");
		columnsRecordSet = (RecordSetEngine) getTool().getComponentContainer().openComponentByName("ColumnsRecordSet");
		projectViewer = (DataViewer) getTool().getComponentContainer().openComponentByName("ProjectViewer");
		formsViewer = (DataViewer) getTool().getComponentContainer().openComponentByName("FormsViewer");
		fieldsViewer = (DataViewer) getTool().getComponentContainer().openComponentByName("FieldsViewer");
		viewsViewer = (DataViewer) getTool().getComponentContainer().openComponentByName("ViewsViewer");
		columnsViewer = (DataViewer) getTool().getComponentContainer().openComponentByName("ColumnsViewer");
		toolNameEdit = (Edit) getTool().getComponentContainer().openComponentByName("ToolNameEdit");
		toolClassEdit = (Edit) getTool().getComponentContainer().openComponentByName("ToolClassEdit");
		toolFinalClassEdit = (Edit) getTool().getComponentContainer().openComponentByName("ToolFinalClassEdit");
		toolFileEdit = (Edit) getTool().getComponentContainer().openComponentByName("ToolFileEdit");
		toolWebPathEdit = (Edit) getTool().getComponentContainer().openComponentByName("ToolWebPathEdit");
		toolClassFileEdit = (Edit) getTool().getComponentContainer().openComponentByName("ToolClassFileEdit");
		formToolIDEdit = (Edit) getTool().getComponentContainer().openComponentByName("FormToolIDEdit");
		viewToolIDEdit = (Edit) getTool().getComponentContainer().openComponentByName("ViewToolIDEdit");
		fieldToolIDEdit = (Edit) getTool().getComponentContainer().openComponentByName("FieldToolIDEdit");
		fieldFormIDEdit = (Edit) getTool().getComponentContainer().openComponentByName("FieldFormIDEdit");
		columnToolIDEdit = (Edit) getTool().getComponentContainer().openComponentByName("ColumnToolIDEdit");
		columnViewIDEdit = (Edit) getTool().getComponentContainer().openComponentByName("ColumnViewIDEdit");
		fieldConnectionEdit = (Edit) getTool().getComponentContainer().openComponentByName("FieldConnectionEdit");
		fieldNameEdit = (Edit) getTool().getComponentContainer().openComponentByName("FieldNameEdit");
		fieldDefaultValueEdit = (Edit) getTool().getComponentContainer().openComponentByName("FieldDefaultValueEdit");
		fieldHideWhenEdit = (Edit) getTool().getComponentContainer().openComponentByName("FieldHideWhenEdit");
		fieldTypeCombo = (ComboBox) getTool().getComponentContainer().openComponentByName("FieldTypeCombo");
		projectViewer.sortByColumn("Name");
		formsViewer.sortByColumn("Name");
		fieldsViewer.sortByColumn("Order");
		viewsViewer.sortByColumn("Name");
		columnsViewer.sortByColumn("Order");
		
		// Set last, so onChange only starts reacting once all the fields above hold their
		// components.
		initDone = true;
	}
	
	public void onClick(String name) {
		// Generating needs a selected or saved tool, because getApplicationModel builds the model
		// from editingProject.
		if (name.equals("GenerateButton")) {
			if (editingProject != null) {
				generate();
			}
		}
		else if (name.equals("NewButton")) {
			// Clears the six tool edits and the selection, so the next SaveButton adds a new tool
			// record instead of overwriting the one shown before.
			toolNameEdit.setText("");
			toolClassEdit.setText("");
			toolFinalClassEdit.setText("");
			toolFileEdit.setText("");
			toolWebPathEdit.setText("");
			toolClassFileEdit.setText("");
			editingProject = null;
		}
		else if (name.equals("SaveButton")) {
			// openTransaction(false) opens a write transaction that ends in commit, or in abort if
			// anything throws. The read-only form (true) used elsewhere ends with endRead.
			Transaction t = projectRecordSet.openTransaction(false);
            try {
				// A fresh record is always built from the six edits, even when editing an existing
				// tool. replaceRecord then swaps the whole stored record, so a column not set here
				// is not carried over from the old record.
				Record r = projectRecordSet.createRecord();
				r.setFieldAsString("Name", toolNameEdit.getText());
				r.setFieldAsString("Class", toolClassEdit.getText());
				r.setFieldAsString("FinalClass", toolFinalClassEdit.getText());
				r.setFieldAsString("File", toolFileEdit.getText());
				r.setFieldAsString("WebPath", toolWebPathEdit.getText());
				r.setFieldAsString("ClassFile", toolClassFileEdit.getText());
				// Stamps the save time as a DatumTime string, so LastChange reflects the most
				// recent save, whether it added or replaced the record.
				r.setFieldAsString("LastChange", (new DatumTime()).toString());
				if (editingProject == null) {
					projectRecordSet.addRecord(r);
					// Remembering the ID that addRecord assigned turns later saves into
					// replacements, and it also enables Generate and the child "New" buttons
					// straight away without reselecting the tool.
					editingProject = r.getRecordID();
				}
				else {
					projectRecordSet.replaceRecord(editingProject, r);
				}
				t.commit();
			}
			catch (Exception e) {
				t.abort();
				e.printStackTrace();
			}
		}
		else if (name.equals("DeleteButton")) {
			// Shows an error box and stops when no tool is selected. Otherwise it asks for
			// confirmation before removing anything.
			if (editingProject == null) {
				Application.messageBox("Select a tool.", "No tool selected", Application.OK, Application.ERROR);
				return;
			}
			// Proceeds only when the answer is YES.
			if (Application.messageBox("Are you sure you want to delete the tool?", "Deleting", Application.YESNO, Application.QUESTION) != Application.YES) return;
			Transaction t = projectRecordSet.openTransaction(false);
            try {
				// Only the tool record itself is removed here. Form, view, field and column
				// records whose ToolID points to it are left in their record sets.
				projectRecordSet.removeRecord(editingProject);
				editingProject = null;
				toolNameEdit.setText("");
				t.commit();
			}
			catch (Exception e) {
				t.abort();
				e.printStackTrace();
			}
		}
		else if (name.equals("NewFormButton")) {
			// Opens the form editor for a new form and writes the tool ID into its ToolID edit.
			// When SaveFormButton lets the layout fill the record, the new form is then linked to
			// this tool.
			if (editingProject != null) {
				openedLayout = getTool().setLayout("FormLayout", true);
				formToolIDEdit.setText(editingProject.toString());
				editingForm = null;
			}
		}
		else if (name.equals("NewViewButton")) {
			if (editingProject != null) {
				openedLayout = getTool().setLayout("ViewLayout", true);
				viewToolIDEdit.setText(editingProject.toString());
				editingView = null;
			}
		}
		else if (name.equals("NewFieldButton")) {
			// A new field needs both keys. Its editor is stamped with the tool ID and the form ID
			// chosen by double-clicking a form.
			if (editingForm != null) {
				openedLayout = getTool().setLayout("FieldLayout", true);
				fieldToolIDEdit.setText(editingProject.toString());
				fieldFormIDEdit.setText(editingForm.toString());
				editingField = null;
			}
		}
		else if (name.equals("NewColumnButton")) {
			// A new column is keyed by tool and by the view chosen through a double-click in
			// ViewsViewer.
			if (editingView != null) {
				openedLayout = getTool().setLayout("ColumnLayout", true);
				columnToolIDEdit.setText(editingProject.toString());
				columnViewIDEdit.setText(editingView.toString());
				editingColumn = null;
			}
		}
		else if (name.equals("SaveFormButton")) {
			// getCurrentLayout().updateFields(r) lets the visible form layout write its inputs
			// into a fresh record. editingForm then decides between add and replace. The main
			// layout is restored whether or not the save succeeded.
			Transaction t = formsRecordSet.openTransaction(false);
            try {
				Record r = formsRecordSet.createRecord();
				getTool().getCurrentLayout().updateFields(r);
				if (editingForm == null) {
					formsRecordSet.addRecord(r);
				}
				else {
					formsRecordSet.replaceRecord(editingForm, r);
				}
				t.commit();
			}
			catch (Exception e) {
				t.abort();
				e.printStackTrace();
			}
			getTool().setLayout("MainLayout");
		}
		else if (name.equals("DeleteViewButton")) {
			if (editingProject != null) {
				// getIDOfFocusRow returns a Double, and the code treats -1 as "no focused row" and
				// stops silently, without showing a message.
				Double id = viewsViewer.getIDOfFocusRow();
				if (id.doubleValue() == -1) return;
				if (Application.messageBox("Are you sure you want to delete the view?", "Deleting", Application.YESNO, Application.QUESTION) != Application.YES) return;
				Transaction t = viewsRecordSet.openTransaction(false);
				try {
					viewsRecordSet.removeRecord(id);
					t.commit();
				}
				catch (Exception e) {
					t.abort();
					e.printStackTrace();
				}
			}
		}
		else if (name.equals("DeleteFormButton")) {
			if (editingProject != null) {
				Double id = formsViewer.getIDOfFocusRow();
				if (id.doubleValue() == -1) return;
				if (Application.messageBox("Are you sure you want to delete the form?", "Deleting", Application.YESNO, Application.QUESTION) != Application.YES) return;
				Transaction t = formsRecordSet.openTransaction(false);
				try {
					formsRecordSet.removeRecord(id);
					t.commit();
				}
				catch (Exception e) {
					t.abort();
					e.printStackTrace();
				}
			}
		}
		else if (name.equals("DeleteColumnButton")) {
			// Unlike the view and form deletes, the column and field deletes are not gated on
			// editingProject. They only need a focused row in their own viewer.
			Double id = columnsViewer.getIDOfFocusRow();
			if (id.doubleValue() == -1) return;
			if (Application.messageBox("Are you sure you want to delete the column?", "Deleting", Application.YESNO, Application.QUESTION) != Application.YES) return;
			Transaction t = columnsRecordSet.openTransaction(false);
			try {
				columnsRecordSet.removeRecord(id);
				t.commit();
			}
			catch (Exception e) {
				t.abort();
				e.printStackTrace();
			}
		}
		else if (name.equals("DeleteFieldButton")) {
			Double id = fieldsViewer.getIDOfFocusRow();
			if (id.doubleValue() == -1) return;
			if (Application.messageBox("Are you sure you want to delete the field?", "Deleting", Application.YESNO, Application.QUESTION) != Application.YES) return;
			Transaction t = fieldsRecordSet.openTransaction(false);
			try {
				fieldsRecordSet.removeRecord(id);
				t.commit();
			}
			catch (Exception e) {
				t.abort();
				e.printStackTrace();
			}
		}
		else if (name.equals("CloneToolButton")) {
			// Clones a tool with all its views, columns, forms and fields inside one project
			// transaction. The copy keeps every stored value, and only its Name gets "$clone"
			// appended (for example "Orders" becomes "Orders$clone"). newID is read after
			// addRecord, so it is the ID assigned to the copy.
			if (editingProject == null) return;
            Transaction t = projectRecordSet.openTransaction(false);
			try {
	            Record r = projectRecordSet.openRecord(editingProject);
				Double oldID = r.getRecordID();
				r = (Record) r.clone();
				String cloneName = r.openFieldAsString("Name");
				cloneName = cloneName + "$clone";
				r.setFieldAsString("Name", cloneName);
				projectRecordSet.addRecord(r);
				Double newID = r.getRecordID();
	
		        // Views whose ToolID equals the old tool's ID are gathered into a set first and
		        // cloned afterwards. The copies that cloneView adds, which carry the new ToolID,
		        // are therefore kept out of the enumeration still running. The forms pass below
		        // works the same way.
		        RecordEnum e = viewsRecordSet.openRecordEnum();
		        Set s = new HashSet();
		        while (e.hasMore()) {
		            r = e.openNext();
					if (r.openFieldAsDouble("ToolID").equals(oldID)) s.add(r);
				}
				Iterator i = s.iterator();
				while (i.hasNext()) {
					r = (Record) i.next();
					cloneView(r, oldID, newID);
				}
				
		        e = formsRecordSet.openRecordEnum();
		        s = new HashSet();
		        while (e.hasMore()) {
		            r = e.openNext();
					if (r.openFieldAsDouble("ToolID").equals(oldID)) s.add(r);
				}
				i = s.iterator();
				while (i.hasNext()) {
					r = (Record) i.next();
					cloneForm(r, oldID, newID);
				}
	
				t.commit();
			}
			catch (Exception ex) {
				t.abort();
				ex.printStackTrace();
			}
		}
		else if (name.equals("CloneViewButton")) {
			// Copies the focused view and its columns in two separate transactions. The view copy
			// is built field by field as strings, with "$clone" appended to Name. Its ToolID stays
			// the same, so the clone belongs to the same tool.
			if (editingProject != null) {
				Double id = viewsViewer.getIDOfFocusRow();
				if (id.doubleValue() == -1) return;
				String toolID = null;
				String viewID = null;
				Double newViewID = null;
				Transaction t = viewsRecordSet.openTransaction(false);
	            try {
			        Record r = viewsRecordSet.openRecord(id);
			        toolID = r.openFieldAsString("ToolID");
			        viewID = r.getRecordID().toString();
					Record r1 = viewsRecordSet.createRecord();
	                Iterator i = r.getFieldNames();
	                while (i.hasNext()) {
	                    String fieldName = (String) i.next();
	                    if (!fieldName.equals("Name")) r1.setFieldAsString(fieldName, r.openFieldAsString(fieldName));
	                    else r1.setFieldAsString(fieldName, r.openFieldAsString(fieldName)+"$clone");
					}
					viewsRecordSet.addRecord(r1);
					newViewID = r1.getRecordID();
					t.commit();
				}
				catch (Exception e) {
					t.abort();
					e.printStackTrace();
				}
				// These stay null when the first transaction failed before assigning them.
				// Returning here skips the column copy rather than copying columns for a view that
				// was never added.
				if (toolID == null) return;
				if (viewID == null) return;
				if (newViewID == null) return;
				Set set = new HashSet();
	            t = columnsRecordSet.openTransaction(false);
			    try {
			        RecordEnum e = columnsRecordSet.openRecordEnum();
			        while (e.hasMore()) {
			            Record r = e.openNext();
						// Columns match on both keys as strings. ViewID must equal the old view's
						// getRecordID().toString(), for example "7.0" for an ID of 7, so column
						// records must store the key in that same text form. The copies are
						// collected first and added after the enumeration ends.
						if (r.openFieldAsString("ToolID").equals(toolID) && r.openFieldAsString("ViewID").equals(viewID)) {
							Record r1 = columnsRecordSet.createRecord();
			                Iterator i = r.getFieldNames();
			                while (i.hasNext()) {
			                    String fieldName = (String) i.next();
								r1.setFieldAsString(fieldName, r.openFieldAsString(fieldName));
							}
							// Only ViewID is repointed at the cloned view. ToolID is copied
							// unchanged, since a view clone stays within the same tool.
							r1.setFieldAsString("ViewID", newViewID.toString());
							set.add(r1);
						}
					}
					Iterator i = set.iterator();
					while (i.hasNext()) {
						columnsRecordSet.addRecord((Record) i.next());
					}
					t.commit();
				}
				catch (Exception e) {
					t.abort();
					e.printStackTrace();
				}
			}
		}
		else if (name.equals("SaveViewButton")) {
			// Same pattern as SaveFormButton, but keyed by editingView and writing to the views
			// record set.
			Transaction t = viewsRecordSet.openTransaction(false);
            try {
				Record r = viewsRecordSet.createRecord();
				getTool().getCurrentLayout().updateFields(r);
				if (editingView == null) {
					viewsRecordSet.addRecord(r);
				}
				else {
					viewsRecordSet.replaceRecord(editingView, r);
				}
				t.commit();
			}
			catch (Exception e) {
				t.abort();
				e.printStackTrace();
			}
			getTool().setLayout("MainLayout");
		}
		else if (name.equals("SaveFieldButton")) {
			// Reads the field editor through openedLayout, the layout returned when that editor
			// was opened. It then returns to FormLayout rather than MainLayout, so the user lands
			// back on the parent form.
			Transaction t = fieldsRecordSet.openTransaction(false);
            try {
				Record r = fieldsRecordSet.createRecord();
				openedLayout.updateFields(r);
				if (editingField == null) {
					fieldsRecordSet.addRecord(r);
				}
				else {
					fieldsRecordSet.replaceRecord(editingField, r);
				}
				t.commit();
			}
			catch (Exception e) {
				t.abort();
				e.printStackTrace();
			}
			getTool().setLayout("FormLayout");
		}
		else if (name.equals("SaveColumnButton")) {
			// Column counterpart of SaveFieldButton. Afterwards it returns to ViewLayout, the
			// column's parent editor.
			Transaction t = columnsRecordSet.openTransaction(false);
            try {
				Record r = columnsRecordSet.createRecord();
				openedLayout.updateFields(r);
				if (editingColumn == null) {
					columnsRecordSet.addRecord(r);
				}
				else {
					columnsRecordSet.replaceRecord(editingColumn, r);
				}
				t.commit();
			}
			catch (Exception e) {
				t.abort();
				e.printStackTrace();
			}
			getTool().setLayout("ViewLayout");
		}
	}

	/**
	 * Double-clicking a row opens its editor filled from the stored record. The open happens in a
	 * read transaction (openTransaction(true) ending in endRead). For forms and views, the child
	 * viewer is then restricted to the chosen parent.
	 */
	public void onDoubleClick(String name) {
		if (name.equals("FormsViewer")) {
			if (editingProject == null) return;
			Double id = formsViewer.getIDOfFocusRow();
			if (id.doubleValue() == -1) return;
			Transaction t = formsRecordSet.openTransaction(true);
			try {
				Record r = formsRecordSet.openRecord(id);
				// editingForm is set before the layout opens, so a SaveFormButton from this editor
				// replaces this record. Later NewFieldButton clicks are also keyed to this form.
				editingForm = id;
				openedLayout = getTool().setLayout("FormLayout", r);
				t.endRead();
			}
			catch (Exception e) {
				t.abort();
				e.printStackTrace();
			}
	
			// Fields are keyed by both tool and form, so the fields viewer needs two equality
			// constraints on ToolID and FormID, compared as the IDs' string forms.
			TableConstraints cst = new TableConstraints();
			cst.add(new TableConstraintEquality("ToolID", editingProject.toString()));
			cst.add(new TableConstraintEquality("FormID", editingForm.toString()));
			fieldsViewer.setConstraints(cst);
		}
		else if (name.equals("ViewsViewer")) {
			if (editingProject == null) return;
			Double id = viewsViewer.getIDOfFocusRow();
			if (id.doubleValue() == -1) return;
			Transaction t = viewsRecordSet.openTransaction(true);
			try {
				Record r = viewsRecordSet.openRecord(id);
				editingView = id;
				openedLayout = getTool().setLayout("ViewLayout", r);
				t.endRead();
			}
			catch (Exception e) {
				t.abort();
				e.printStackTrace();
			}

			TableConstraints cst = new TableConstraints();
			cst.add(new TableConstraintEquality("ToolID", editingProject.toString()));
			cst.add(new TableConstraintEquality("ViewID", editingView.toString()));
			columnsViewer.setConstraints(cst);
		}
		else if (name.equals("FieldsViewer")) {
			// Fields and columns can only be opened once their parent form or view is being
			// edited. That parent's layout is replaced by the child's editor.
			if (editingForm == null) return;
			Double id = fieldsViewer.getIDOfFocusRow();
			if (id.doubleValue() == -1) return;
			Transaction t = fieldsRecordSet.openTransaction(true);
			try {
				Record r = fieldsRecordSet.openRecord(id);
				editingField = id;
				openedLayout = getTool().setLayout("FieldLayout", r);
				t.endRead();
			}
			catch (Exception e) {
				t.abort();
				e.printStackTrace();
			}
		}
		else if (name.equals("ColumnsViewer")) {
			if (editingView == null) return;
			Double id = columnsViewer.getIDOfFocusRow();
			if (id.doubleValue() == -1) return;
			Transaction t = columnsRecordSet.openTransaction(true);
			try {
				Record r = columnsRecordSet.openRecord(id);
				editingColumn = id;
				openedLayout = getTool().setLayout("ColumnLayout", r);
				t.endRead();
			}
			catch (Exception e) {
				t.abort();
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only ProjectViewer changes are handled, and only after initialisation. Selecting a tool
	 * resets editingProject, filters the forms and views viewers to that tool's ID, and loads the
	 * six tool columns into the edits.
	 */
	public void onChange(String name) {
		if (!initDone) return;
		if (name.equals("ProjectViewer")) {
			// Skips the event while projectRecordSet reports itself locked, leaving the current
			// selection and edits untouched.
			if (projectRecordSet.isLocked()) return;
			editingProject = projectViewer.getIDOfFocusRow();
			// Each viewer gets its own TableConstraints instance, even though the two sets hold
			// the same ToolID condition.
			TableConstraints cst = new TableConstraints();
			cst.add(new TableConstraintEquality("ToolID", editingProject.toString()));
			formsViewer.setConstraints(cst);
			cst = new TableConstraints();
			cst.add(new TableConstraintEquality("ToolID", editingProject.toString()));
			viewsViewer.setConstraints(cst);

			Transaction t = projectRecordSet.openTransaction(true);
			try {
				Record r = projectRecordSet.openRecord(editingProject);
				toolNameEdit.setText(r.openFieldAsString("Name"));
				toolClassEdit.setText(r.openFieldAsString("Class"));
				toolFinalClassEdit.setText(r.openFieldAsString("FinalClass"));
				toolFileEdit.setText(r.openFieldAsString("File"));
				toolWebPathEdit.setText(r.openFieldAsString("WebPath"));
				toolClassFileEdit.setText(r.openFieldAsString("ClassFile"));
				t.endRead();
			}
			catch (Exception e) {
				t.abort();
				e.printStackTrace();
			}
		}
	}

	/**
	 * The model is assembled from the selected tool's ID and the four child record sets.
	 * writeClass and getDynamicComponents cast the result to DocApplicationModel, so they rely on
	 * this factory method's document model.
	 */
	protected ApplicationModel getApplicationModel() {
		return ApplicationModelFactory.newInstance().newDocumentModel(editingProject, formsRecordSet, fieldsRecordSet, viewsRecordSet, columnsRecordSet);
	}
	
	/**
	 * Builds the template DOM (Document > ToolTemplate > Info, ComponentGroup) before writing
	 * anything. The template goes to the path in ToolFileEdit and the UTF-8 handler source to the
	 * path in ToolClassFileEdit.
	 */
	protected void generate() {
		Document layoutDoc = Misc.newDocument();
        Element elem = layoutDoc.createElement("Document");
        // The document name is "jam.ct." followed by the tool name, while ListName is the bare
        // tool name.
        elem.setAttribute("Name", "jam.ct." + toolNameEdit.getText());
        elem.setAttribute("ListName", toolNameEdit.getText());
        layoutDoc.appendChild(elem);
		Element tool = layoutDoc.createElement("ToolTemplate");
		// FileName keeps only the part after the last '/'. For example "/tools/orders.xml" gives w
		// = 6 and "orders.xml". A path without '/' gives w = -1, so substring(0) keeps the whole
		// text.
		int w = toolFileEdit.getText().lastIndexOf("/");
		tool.setAttribute("FileName", toolFileEdit.getText().substring(w + 1));
		tool.setAttribute("Hidden", "0");
		elem.appendChild(tool);
		Element title = layoutDoc.createElement("Info");
		title.setAttribute("Title", toolNameEdit.getText());
		title.appendChild(layoutDoc.createTextNode("..."));
		tool.appendChild(title);
		Element compsParent = layoutDoc.createElement("ComponentGroup");
		tool.appendChild(compsParent);
		ApplicationModel model = getApplicationModel();
		generateWebModel(model, toolWebPathEdit.getText());
		// All components, including the handler-class and engine entries, are rendered as child
		// elements of ComponentGroup before the document is transformed to the file.
		generateComponents(compsParent, getComponents(toolFinalClassEdit.getText(), model));
		try {
	        OutputStream out = new FileOutputStream(toolFileEdit.getText());
	        Misc.transform(layoutDoc, out);
	        out.close();
	        FileOutputStream out1 = new FileOutputStream(toolClassFileEdit.getText());
			// writeClass closes this writer when it finishes, which also closes out1.
			PrintWriter pw1 = new PrintWriter(new OutputStreamWriter(out1, "UTF8"));
	        writeClass(pw1, toolClassEdit.getText(), model);
	        Application.messageBox("Files written.", "OK", Application.OK, Application.INFORMATION);
		}
		catch (IOException e) {
			Application.messageBox("Error writing tool template.", "I/O error", Application.OK, Application.ERROR);
		}
	}
	
	/**
	 * Prints the handler as Java source. The generated class subclasses Dispatch, and every event
	 * branch it contains is unrolled per form, field, view or column of the model. Expressions
	 * taken from the model (default values, hide-when, show-when, all-values and column values)
	 * are pasted in verbatim as Java code, so they must be valid expressions in the generated
	 * context.
	 */
	protected void writeClass(PrintWriter pw, String className, ApplicationModel model) {
        DocApplicationModel dm = (DocApplicationModel) model;
        // The text before the last dot is the package and the rest is the class name. For example
        // "com.acme.OrdersTool" gives p = 8, "package com.acme;" and "public class OrdersTool".
        int p = className.lastIndexOf('.');
		pw.println("package " + className.substring(0, p)+";");
		pw.println("import com.zenletia.jpeer.*;");
		pw.println("import com.zenletia.jami.acl.*;");
		pw.println("import com.zenletia.factory.*;");
		pw.println("import com.zenletia.jam.*;");
		pw.println("import java.util.*;");
		pw.println("import org.ixnorix.*;");
		pw.println("public class " + className.substring(p + 1) + " extends Dispatch {");
		pw.println("protected String lastView;");
		pw.println("protected ListBox formsList;");
		pw.println("protected ListBox viewsList;");
		pw.println("protected RecordSetEngine engine;");
		pw.println("protected Double editing = null;");
		pw.println("protected ACL acl;");
		pw.println("protected boolean initForm = false;");
		pw.println("protected HashMap formFields = new HashMap();");
		pw.println("protected HashMap viewColumns = new HashMap();");
		// The generated onSetUIProperties builds the ACL for the tool, resolves FormsList,
		// ViewsList and DocumentEngine by name, and fills the formFields and viewColumns maps.
		// Later generated handlers look up field and column names in those maps.
		pw.println("public void onSetUIProperties() {");
		pw.println("\tacl = ACLFactory.newInstance().newACL(getTool());");
		pw.println("\tif (acl.getCurrentUser() == null) Application.messageBox(\"Unknown user in tool.\", " +
				"getTool().getTelespace().getName() + \"/\" + getTool().getDisplayName(), Application.OK, Application.ERROR);");
		pw.println("formsList = (ListBox) getTool().getComponentContainer().openComponentByName(\"FormsList\");");
		pw.println("viewsList = (ListBox) getTool().getComponentContainer().openComponentByName(\"ViewsList\");");
		pw.println("engine = (RecordSetEngine) getTool().getComponentContainer().openComponentByName(\"DocumentEngine\");");
		pw.println("Collection fields;");
		pw.println("ArrayList columns;");
		pw.println("TreeList treeList;");
		pw.println("Iterator iterR;");

		// Forms and views are also copied into HashSets here. The later generated sections iterate
		// those sets, whose order need not match the model's order.
		Collection forms = new HashSet();
        Iterator formsI = dm.getForms();
        while (formsI.hasNext()) {
            Form form = (Form) formsI.next();
            forms.add(form);
			// The first character of the form name is emitted as a char literal. A form whose name
			// starts with '[' is therefore left out of FormsList, but its fields are still
			// registered in formFields.
			pw.println("if ('" + form.getName().charAt(0)+"' != '[') formsList.addItem(\"" + form.getName() + "\");");
			pw.println("fields = new ArrayList();");
            Iterator fieldsI = form.getFields();
            while (fieldsI.hasNext()) {
                Field field = (Field) fieldsI.next();
				pw.println("fields.add(\"" + field.getName() + "\");");
			}
			pw.println("formFields.put(\"" + form.getName() + "\", fields);");
		}
		
		Collection views = new HashSet();
        Iterator viewsI = dm.getViews();
        while (viewsI.hasNext()) {
            View view = (View) viewsI.next();
            views.add(view);
			// A view appears in ViewsList unless its name starts with '[', which only a manager,
			// or a session without a current user, can see. An empty access string lists it
			// unconditionally. Otherwise the next loop adds it once, at the first role in the
			// exploded access list that the user holds.
			pw.println("if (('" + view.getName().charAt(0) + "' != '[' || acl.getCurrentUser() == null || acl.getCurrentUser().getRights() == ACL.MANAGER) " +
					"&& (\"" + view.getAccess() + "\".equals(\"\"))) /**/ { viewsList.addItem(\"" + view.getName() + "\"); }");
			pw.println("iterR = ListBox.explodeList(\"" + view.getAccess() + "\").iterator(); while (iterR.hasNext()) { String role = (String) iterR.next();");
			pw.println("\tif (('" + view.getName().charAt(0) + "' != '[' || acl.getCurrentUser() == null || acl.getCurrentUser().getRights() == ACL.MANAGER) " +
					"&& (\"" + view.getAccess() + "\".equals(\"\") || acl.getCurrentUser() == null || acl.hasRole(acl.getCurrentUser(), role)))" +
					" { viewsList.addItem(\"" + view.getName() + "\"); break; }");
			pw.println("} /**/ columns = new ArrayList();");
            Iterator columnsI = view.getColumns();
            while (columnsI.hasNext()) {
                Column column = (Column) columnsI.next();
				pw.println("columns.add(\"" + column.getName() + "\");");
			}
			pw.println("viewColumns.put(\"" + view.getName() + "\", columns);");
		}

		pw.println("}");
		// The generated onTreeChange forwards the tree path to the TreeList named "TreeList:" plus
		// the view name, and returns after the first match.
		pw.println("public void onTreeChange(String name, Object[] path) {");
		Iterator viewsIT = dm.getViews();
		while (viewsIT.hasNext()) {
			View view = (View) viewsIT.next();
			pw.println("\tif (name.equals(\"TreeList:" + view.getName() + "\")) {");
			pw.println("\t\tTreeList treeList = (TreeList) getTool().getComponentContainer().openComponentByName(\"TreeList:" + view.getName() + "\");");
			pw.println("\t\ttreeList.notifyChange(path);");
			pw.println("\t\treturn;");
			pw.println("\t}");
		}
		pw.println("}");
		// The generated getCellValue handles viewers named "DataViewer:<view>". The view name is
		// the text after the first colon. For each column, an anonymous CellWriter evaluates that
		// column's value expression with index and row in scope. Any other viewer or column falls
		// through to the raw row field.
		pw.println("public Object getCellValue(DataViewer viewer, String name, TableIndex index, int row) {");
		pw.println("\tif (viewer.getName().startsWith(\"DataViewer:\")) {");
		pw.println("\t\tString viewName = viewer.getName().substring(viewer.getName().indexOf(':') + 1);");
		
        Iterator viewsI3 = views.iterator();
        while (viewsI3.hasNext()) {
            View view = (View) viewsI3.next();
			pw.println("\t\tif (viewName.equals(\"" + view.getName() + "\")) {");
            Iterator columnsI = view.getColumns();
            while (columnsI.hasNext()) {
                Column column = (Column) columnsI.next();
				pw.println("\t\t\tif (name.equals(\"" + column.getName() + "\"))");
				pw.println("\t\t\t\treturn new CellWriter() {");
				pw.println("\t\t\t\t\tpublic String getValue(TableIndex index, int row) {");
				pw.println("\t                                \tthis.index = index; this.row = row;");
				// column.getValue() is pasted in as a Java expression. For example
				// getField("Total") + " EUR" would return the row's Total field followed by "
				// EUR".
				pw.println("\t                                \treturn " + column.getValue() + ";");
				pw.println("\t\t\t\t\t}");
				pw.println("\t\t\t\t}.getValue(index, row);");
			}
			pw.println("\t\t}");
		}
		pw.println("\t}; return index.getRowField(row, name);");
		pw.println("}");

		// CellWriter and RecordGiver are emitted as inner classes, so that pasted expressions can
		// call getUser, hasRole and getField against the generated handler's acl and the current
		// row or record.
		pw.println("class CellWriter {");
		pw.println("\tprotected TableIndex index;");
		pw.println("\tprotected int row;");
		pw.println("\tprotected User getUser() {");
		pw.println("\t\treturn acl.getCurrentUser();");
		pw.println("\t}");
		pw.println("\tprotected boolean hasRole(String role) {");
		pw.println("\t\treturn acl.hasRole(acl.getCurrentUser(), role);");
		pw.println("\t}");
		pw.println("\tprotected String getField(String name) {");
		pw.println("\t\treturn index.getRowField(row, name).toString();");
		pw.println("\t}");
		pw.println("\tpublic String getValue(TableIndex index, int row) { return null; } }");

		pw.println("class RecordGiver {");
		pw.println("\tprotected Record record;");
		pw.println("\tprotected RecordSetEngine engine;");
		pw.println("\tprotected RecordGiver(Record r) { record = r; }");
		pw.println("\tprotected RecordGiver(Record r, RecordSetEngine e) { record = r; engine = e; }");
		pw.println("\tprotected User getUser() {");
		pw.println("\t\treturn acl.getCurrentUser();");
		pw.println("\t}");
		pw.println("\tprotected boolean hasRole(String role) {");
		pw.println("\t\treturn acl.hasRole(acl.getCurrentUser(), role);");
		pw.println("\t}");
		pw.println("\tprotected String getField(String name) {");
		// RecordGiver.getField returns "" when there is no record. That is the case for new
		// documents, where NewViewButton and OpenFormButton pass null.
		pw.println("\t\treturn record == null ? \"\" : record.openFieldAsString(name);");
		pw.println("\t}");
		// getViewColumn returns the sorted, distinct values of one column of a view, plus a "---
		// no choice ---" entry. Before reading, it re-applies the view's show-when constraint. It
		// clears the tree constraints while it reads the table model and restores them afterwards,
		// so the filter chosen in the tree does not narrow the list.
		pw.println("\tprotected String[] getViewColumn(final String viewName, int column) {");
		pw.println("\t\tSortedSet set = new TreeSet(new CEStringComparator(null, CEStringComparator.AUTO));");
		pw.println("\t\tDataViewer viewer = (DataViewer) getTool().getComponentContainer().openComponentByName(\"DataViewer:\" + viewName);");
		pw.println("\tTableConstraints constraints = new TableConstraints();");
		pw.println("\tconstraints.add(new TableConstraint() {");
		pw.println("\t\tprotected Record record;");
		pw.println("\t\tprotected String getField(String name) {");
		pw.println("\t\t\treturn record.openFieldAsString(name);");
		pw.println("\t\t}");
		pw.println("\t\tprotected String getFormName() {");
		pw.println("\t\t\treturn getField(\"_Form_\");");
		pw.println("\t\t}");
		pw.println("\t\tprotected User getUser() {");
		pw.println("\t\t\treturn acl.getCurrentUser();");
		pw.println("\t\t}");
		pw.println("\t\tpublic boolean conform(Record record, TableIndex index) {");
		pw.println("\t\t\tthis.record = record;");
        viewsI3 = views.iterator();
        while (viewsI3.hasNext()) {
            View view = (View) viewsI3.next();
			// Each view contributes one show-when test, and a view with none listed conforms by
			// default.
			pw.println("\t\t\tif (viewName.equals(\"" + view.getName() + "\")) return (" + view.getShowWhen() + ");");
		}
		pw.println("\t\t\treturn true;");
		pw.println("\t\t}");
		pw.println("\t});");
		pw.println("\tviewer.setConstraints(constraints);");
		pw.println("\t\tObject[] tc = viewer.getTreeConstraints();");
		pw.println("\t\tviewer.setTreeConstraints(null);");
		pw.println("\t\tfor (int i = 0; i < viewer.getTableModel().getRowCount(); i++) {");
		pw.println("\t\t\tObject val = viewer.getTableModel().getValueAt(i, column);");
		pw.println("\t\t\tset.add(val);");
		pw.println("\t\t}");
		pw.println("\t\tviewer.setTreeConstraints(tc);");
		pw.println("\t\tset.add(\"--- no choice ---\");");
		pw.println("\t\tIterator iter = set.iterator(); String[] array = new String[set.size()]; int j = 0;");
		pw.println("\t\twhile (iter.hasNext()) array[j++] = iter.next().toString();");
		pw.println("\t\treturn array;");
		pw.println("\t}");
		pw.println("\tpublic Object getValue() { return null; }");
		pw.println("\tpublic String[] getArrayValue() { return null; } }");
		// The generated onDoubleClick removes the selected item from a connected list box. A
		// double-click in a view's data viewer opens the focused document, and a double-click in
		// either list acts as its Open button.
		pw.println("public void onDoubleClick(String name) {");
		Iterator formsI2 = forms.iterator();
		while (formsI2.hasNext()) {
            Form form = (Form) formsI2.next();
            Iterator fieldsI = form.getFields();
            while (fieldsI.hasNext()) {
                Field field = (Field) fieldsI.next();
				// Only fields with a non-empty connection emit a branch. The branch's component
				// name uses the connection, not the field name.
				if (field.getConnection() == null || field.getConnection().equals("")) continue;
				pw.println("if (name.equals(\"FieldEdit:" + form.getName() + ":" + field.getConnection() + "\")) {");
				pw.println("\tComponent component = getTool().getComponentContainer().openComponentByName(\"FieldEdit:" + form.getName() + ":" + field.getConnection() + "\");");
				pw.println("\tif (component instanceof ListBox) ((ListBox) component).removeItem(((ListBox) component).getSelectionText()); return;");
				pw.println("}");
			}
		}
		pw.println("\tif (name.startsWith(\"DataViewer:\")) {");
		pw.println("\t\tString viewName = name.substring(name.indexOf(':') + 1);");
		pw.println("\t\tonClick(\"EditViewButton:\" + viewName);");
		pw.println("\t\treturn;");
		pw.println("\t};");
		pw.println("\tif (name.equals(viewsList.getName())) {");
		pw.println("\t\tonClick(\"OpenViewButton\");");
		pw.println("\t\treturn;");
		pw.println("\t};");
		pw.println("\tif (name.equals(formsList.getName())) {");
		pw.println("\t\tonClick(\"OpenFormButton\");");
		pw.println("\t\treturn;");
		pw.println("\t};");
		pw.println("};");

		// The generated onChange copies a field's text into its connected component: it is
		// appended to a ListBox or replaces an Edit's text.
		pw.println("public void onChange(String name) {");
		formsI2 = forms.iterator();
		while (formsI2.hasNext()) {
            Form form = (Form) formsI2.next();
            Iterator fieldsI = form.getFields();
            while (fieldsI.hasNext()) {
                Field field = (Field) fieldsI.next();
				if (field.getConnection() == null || field.getConnection().equals("")) continue;
				// The !initForm test stops these copies while NewViewButton, OpenFormButton or
				// EditViewButton are filling a form, so only the user's own edits propagate.
				pw.println("if (!initForm && name.equals(\"FieldEdit:" + form.getName() + ":" + field.getName() + "\")) {");
				pw.println("\tComponent component = getTool().getComponentContainer().openComponentByName(\"FieldEdit:" + form.getName() + ":" + field.getConnection() + "\");");
				pw.println("\tTextComponent source = (TextComponent) getTool().getComponentContainer().openComponentByName(\"FieldEdit:" + form.getName() + ":" + field.getName() + "\");");
				pw.println("\tif (component instanceof ListBox) ((ListBox) component).addItem(source.getText());");
				pw.println("\tif (component instanceof Edit) ((Edit) component).setText(source.getText());");
				pw.println("}");
			}
		}
		pw.println("}");
		
		// The generated onClick handles one event per call, and each branch ends in return. The
		// view buttons carry the view name after the first colon, as in "DeleteViewButton:Orders".
		pw.println("public void onClick(String name) {");
		pw.println("if (name.startsWith(\"DeleteViewButton:\")) {");
		// When there is no current user, rights count as 0. Deleting requires at least ACL.AUTHOR.
		pw.println("\tint rights = acl.getCurrentUser() == null ? 0 : acl.getCurrentUser().getRights();");
		pw.println("\tif (rights < ACL.AUTHOR) { Application.messageBox(\"Insufficient access rights.\", \"Cannot save\", Application.OK, Application.ERROR); return; }");
		pw.println("\tString viewName = name.substring(name.indexOf(':') + 1);");
		pw.println("\tDataViewer viewer = (DataViewer) getTool().getComponentContainer().openComponentByName(\"DataViewer:\" + viewName);");
		pw.println("\tDouble id = viewer.getIDOfFocusRow();");
		pw.println("\tif (id.doubleValue() == -1) return;");
		pw.println("\tint answer = Application.messageBox(\"Are you sure you want to delete the record(s)?\", \"Deleting\", Application.YESNO, Application.QUESTION);");
		pw.println("\tif (answer != Application.YES) return;");
		pw.println("\tIterator iter = viewer.getSelectedRows().iterator();");
		pw.println("\tTransaction t = engine.openTransaction(false);");
		pw.println("\ttry {");
		pw.println("\t\twhile (iter.hasNext()) {");
		pw.println("\t\t\tDouble id2 = (Double) iter.next();");
		pw.println("\t\t\t{ Record record = engine.openRecord(id2);");
		pw.println("\t\t\tString author = record.openFieldAsString(\"_DocumentAuthor_\");");
		// An author may only delete records whose _DocumentAuthor_ is their own user name. On the
		// first foreign record, the transaction is committed and the handler returns, so removals
		// already done in that loop stay in place and the rest of the selection is left.
		pw.println("\t\t\tif (rights == ACL.AUTHOR && !author.equals(acl.getCurrentUser().getUserName())) " +
				"{ Application.messageBox(\"Insufficient access rights.\", \"Cannot delete\", Application.OK, Application.ERROR); t.commit(); return; } }");
		pw.println("\t\t\tengine.removeRecord(id2);");
		pw.println("\t\t}");
		pw.println("\t\tt.commit();");
		pw.println("\t} catch (Exception e) {");
		pw.println("\t\tt.abort();");
		pw.println("\t\te.printStackTrace();");
		pw.println("\t}");
		pw.println("\treturn;");
		pw.println("}");
		// Opens the view's default form for a new document: editing = null makes the later
		// SaveFormButton add a record. lastView remembers where to return.
		pw.println("if (name.startsWith(\"NewViewButton:\")) {");
		pw.println("\tediting = null;");
		pw.println("\tString viewName = name.substring(name.indexOf(':') + 1);");
		pw.println("\tlastView = viewName;");
		pw.println("\tString formName = null; initForm = true;");
        viewsI3 = views.iterator();
        while (viewsI3.hasNext()) {
            View view = (View) viewsI3.next();
			// One emitted test per view maps the view name to that view's default form name.
			pw.println(" if (viewName.equals(\"" + view.getName() + "\")) formName = \"" + view.getDefaultForm() + "\";");
		}
		pw.println("\tLayout layout = (Layout) getTool().getComponentContainer().openComponentByName(\"FormLayout:\" + formName);");
		pw.println("\tIterator iter = ((Collection) formFields.get(formName)).iterator();");
		pw.println("\twhile (iter.hasNext()) {");
		pw.println("\t\tString fieldName = (String) iter.next();");
		pw.println("\t\tString value = \"\";");
		pw.println("\t\tString[] allValues = null;");
		// The first pass sets each field's starting value from the default-value expression and
		// its choice list from the all-values expression. Both are evaluated through a RecordGiver
		// with no record.
		formsI2 = forms.iterator();
		while (formsI2.hasNext()) {
            Form form = (Form) formsI2.next();
            Iterator fieldsI = form.getFields();
            while (fieldsI.hasNext()) {
                Field field = (Field) fieldsI.next();
				pw.println("if (formName.equals(\"" + form.getName() + "\") && fieldName.equals(\"" + field.getName() + "\")) {");
				pw.println("\tvalue = " + field.getDefaultValue() + ";");
				String allValues = field.getAllValues();
				// An empty all-values expression is emitted as the literal null, so combo boxes
				// for such fields get null values.
				if (allValues.equals("")) allValues = "null";
				pw.println("\tallValues = new RecordGiver(null, engine) { public String[] getArrayValue() { return "+allValues+"; } }.getArrayValue();");
				pw.println("\t}");
			}
		}
		// The second pass evaluates each field's hide-when expression and hides the field's row in
		// the form layout when it is true. For example, the expression
		// getField("Status").equals("closed") always gives false here, because getField returns ""
		// without a record.
		formsI2 = forms.iterator();
		while (formsI2.hasNext()) {
            Form form = (Form) formsI2.next();
            Iterator fieldsI = form.getFields();
            while (fieldsI.hasNext()) {
                Field field = (Field) fieldsI.next();
				pw.println("if (formName.equals(\"" + form.getName() + "\") && fieldName.equals(\"" + field.getName() + "\")) {");
				String allValues = field.getAllValues();
				if (allValues.equals("")) allValues = "null";
				pw.println("\tallValues = new RecordGiver(null, engine) { public String[] getArrayValue() { return "+allValues+"; } }.getArrayValue();");
				pw.println("\tboolean hidden = ((Boolean) new RecordGiver(null) { public Object getValue() { return new Boolean(" + field.getHideWhen() + "); } }.getValue()).booleanValue();");
				pw.println("\tlayout.setVisible(fieldName, !( hidden )); }");
			}
		}
		// Every field is expected to be a TextComponent named "FieldEdit:<form>:<field>". Combo
		// boxes get their choices before the text is set.
		pw.println("\t\tTextComponent tc = (TextComponent) getTool().getComponentContainer().openComponentByName(\"FieldEdit:\" + formName + \":\" + fieldName);");
		pw.println("\t\tif (tc instanceof ComboBox) {");
		pw.println("\t\t\tComboBox cb = (ComboBox) tc;");
		pw.println("\t\t\tcb.setValues(allValues);");
		pw.println("\t\t}");
		pw.println("\t\ttc.setText(value);");
		pw.println("\t}");
		pw.println("\tgetTool().setLayout(\"FormLayout:\" + formName);");
		pw.println("\tgetTool().getTelespace().setTitle(formName);");
		pw.println("\tinitForm = false; return; }");
		
		// Opens the form picked in FormsList as a new document that is not tied to a view. Because
		// lastView is null, saving or cancelling leads back to MainLayout.
		pw.println("if (name.equals(\"OpenFormButton\")) {");
		pw.println("\tString formName = formsList.getSelectionText();");
		pw.println("\tediting = null;");
		pw.println("\tlastView = null;");
		pw.println("\tif (formName == null) return;");
		pw.println("\tLayout layout = (Layout) getTool().getComponentContainer().openComponentByName(\"FormLayout:\" + formName);");
		pw.println("\tinitForm = true; Iterator iter = ((Collection) formFields.get(formName)).iterator();");
		pw.println("\twhile (iter.hasNext()) {");
		pw.println("\t\tString fieldName = (String) iter.next();");
		pw.println("\t\tString value = \"\";");
		pw.println("\t\tString[] allValues = null;");
		formsI2 = forms.iterator();
		while (formsI2.hasNext()) {
            Form form = (Form) formsI2.next();
            Iterator fieldsI = form.getFields();
            while (fieldsI.hasNext()) {
                Field field = (Field) fieldsI.next();
				pw.println("if (formName.equals(\"" + form.getName() + "\") && fieldName.equals(\"" + field.getName() + "\")) {");
				pw.println("\tvalue = " + field.getDefaultValue() + ";");
				String allValues = field.getAllValues();
				if (allValues.equals("")) allValues = "null";
				pw.println("\tallValues = new RecordGiver(null, engine) { public String[] getArrayValue() { return "+allValues+"; } }.getArrayValue();");
				pw.println("\t}");
			}
		}
		formsI2 = forms.iterator();
		while (formsI2.hasNext()) {
            Form form = (Form) formsI2.next();
            Iterator fieldsI = form.getFields();
            while (fieldsI.hasNext()) {
                Field field = (Field) fieldsI.next();
				pw.println("if (formName.equals(\"" + form.getName() + "\") && fieldName.equals(\"" + field.getName() + "\")) {");
				String allValues = field.getAllValues();
				if (allValues.equals("")) allValues = "null";
				pw.println("\tallValues = new RecordGiver(null, engine) { public String[] getArrayValue() { return "+allValues+"; } }.getArrayValue();");
				pw.println("\tboolean hidden = ((Boolean) new RecordGiver(null) { public Object getValue() { return new Boolean(" + field.getHideWhen() + "); } }.getValue()).booleanValue();");
				pw.println("\tlayout.setVisible(fieldName, !( hidden )); }");
			}
		}
		pw.println("\t\tTextComponent tc = (TextComponent) getTool().getComponentContainer().openComponentByName(\"FieldEdit:\" + formName + \":\" + fieldName);");
		pw.println("\t\tif (tc instanceof ComboBox) {");
		pw.println("\t\t\tComboBox cb = (ComboBox) tc;");
		pw.println("\t\t\tcb.setValues(allValues);");
		pw.println("\t\t}");
		pw.println("\t\ttc.setText(value);");
		pw.println("\t}");
		pw.println("\tgetTool().setLayout(\"FormLayout:\" + formsList.getSelectionText());");
		pw.println("\tgetTool().getTelespace().setTitle(formsList.getSelectionText());");
		pw.println("\tinitForm = false; return; }");
		
		// Opens the focused document of a view for editing. The form comes from the record's
		// _Form_ field, not from the view's default form. RecordGiver receives the record, so
		// hide-when and all-values expressions can read its fields.
		pw.println("if (name.startsWith(\"EditViewButton:\")) {");
		pw.println("\tString viewName = name.substring(name.indexOf(':') + 1);");
		pw.println("\tDataViewer viewer2 = (DataViewer) getTool().getComponentContainer().openComponentByName(\"DataViewer:\" + viewName);");
		pw.println("\tDouble id = viewer2.getIDOfFocusRow();");
		pw.println("\tif (id.doubleValue() == -1) return;");
		pw.println("\tlastView = viewName;");
		pw.println("\tDataViewer viewer = (DataViewer) getTool().getComponentContainer().openComponentByName(\"DataViewer:\" + viewName);");
		pw.println("\tediting = viewer.getIDOfFocusRow();");
		pw.println("\tif (editing == null) return;");
		pw.println("\tString formName = null; initForm = true;");
		pw.println("\tTransaction t = engine.openTransaction(true);");
		pw.println("\ttry {");
		pw.println("\t\tfinal Record record = engine.openRecord(editing);");
		pw.println("\t\tformName = record.openFieldAsString(\"_Form_\");");
		pw.println("\t\tLayout layout = (Layout) getTool().getComponentContainer().openComponentByName(\"FormLayout:\" + formName);");
		pw.println("\t\tIterator iter = ((Collection) formFields.get(formName)).iterator();");
		pw.println("\t\twhile (iter.hasNext()) {");
		pw.println("\t\t\tString fieldName = (String) iter.next();");
		pw.println("\t\t\tString[] allValues = null;");
		formsI2 = forms.iterator();
		while (formsI2.hasNext()) {
            Form form = (Form) formsI2.next();
            Iterator fieldsI = form.getFields();
            while (fieldsI.hasNext()) {
                Field field = (Field) fieldsI.next();
				pw.println("if (formName.equals(\"" + form.getName() + "\") && fieldName.equals(\"" + field.getName() + "\")) {");
				String allValues = field.getAllValues();
				if (allValues.equals("")) allValues = "null";
				pw.println("\tallValues = new RecordGiver(record, engine) { public String[] getArrayValue() { return "+allValues+"; } }.getArrayValue();");
				pw.println("\tboolean hidden = ((Boolean) new RecordGiver(record) { public Object getValue() { return new Boolean(" + field.getHideWhen() + "); } }.getValue()).booleanValue();");
				pw.println("\tlayout.setVisible(fieldName, !( hidden )); }");
			}
		}
		pw.println("\t\t\tTextComponent tc = (TextComponent) getTool().getComponentContainer().openComponentByName(\"FieldEdit:\" + formName + \":\" + fieldName);");
		pw.println("\t\t\tif (tc instanceof ComboBox) {");
		pw.println("\t\t\t\tComboBox cb = (ComboBox) tc;");
		pw.println("\t\t\t\tcb.setValues(allValues);");
		pw.println("\t\t\t}");
		// Inputs are filled from the stored record's fields instead of defaults.
		pw.println("\t\t\ttc.setText(record.openFieldAsString(fieldName));");
		pw.println("\t\t}");
		pw.println("\t\tt.endRead();");
		pw.println("} catch (Exception e) {");
		pw.println("\tt.abort();");
		pw.println("\te.printStackTrace();");
		pw.println("}");
		pw.println("\tgetTool().setLayout(\"FormLayout:\" + formName);");
		pw.println("\tgetTool().getTelespace().setTitle(formName);");
		pw.println("\tinitForm = false; return; }");
		
		// The view's show-when filter is applied to its data viewer. The tree is filled from the
		// data viewer only when its root is missing or still named "Root", so reopening a view
		// keeps a tree already built; RefreshTreeButton rebuilds it.
		pw.println("if (name.equals(\"OpenViewButton\")) {");
		pw.println("\tfinal String viewName = viewsList.getSelectionText();");
		pw.println("\tif (viewName == null) return;");
		pw.println("\tDataViewer viewer = (DataViewer) getTool().getComponentContainer().openComponentByName(\"DataViewer:\" + viewName);");
		pw.println("\tTableConstraints constraints = new TableConstraints();");
		pw.println("\tconstraints.add(new TableConstraint() {");
		pw.println("\t\tprotected Record record;");
		pw.println("\t\tprotected String getField(String name) {");
		pw.println("\t\t\treturn record.openFieldAsString(name);");
		pw.println("\t\t}");
		pw.println("\t\tprotected String getFormName() {");
		pw.println("\t\t\treturn getField(\"_Form_\");");
		pw.println("\t\t}");
		pw.println("\t\tprotected User getUser() {");
		pw.println("\t\t\treturn acl.getCurrentUser();");
		pw.println("\t\t}");
		pw.println("\t\tpublic boolean conform(Record record, TableIndex index) {");
		pw.println("\t\t\tthis.record = record;");
        viewsI3 = views.iterator();
        while (viewsI3.hasNext()) {
            View view = (View) viewsI3.next();
			pw.println("\t\t\tif (viewName.equals(\"" + view.getName() + "\")) return (" + view.getShowWhen() + ");");
		}
		pw.println("\t\t\treturn true;");
		pw.println("\t\t}");
		pw.println("\t});");
		pw.println("\tviewer.setConstraints(constraints);");
		pw.println("\tTreeList treeList = (TreeList) getTool().getComponentContainer().openComponentByName(\"TreeList:\" + viewName);");
		pw.println("\tif (treeList.getRoot() == null || treeList.getRoot().getName() == null || treeList.getRoot().getName().equals(\"Root\")) " +
				"treeList.fetchDataViewer((DataViewer) getTool().getComponentContainer().openComponentByName(\"DataViewer:\" + viewName), (ArrayList) viewColumns.get(viewName), true);");
		pw.println("\tgetTool().setLayout(\"ViewLayout:\" + viewsList.getSelectionText());");
		pw.println("\tgetTool().getTelespace().setTitle(viewsList.getSelectionText());");
		pw.println("return; }");

        // One Refresh branch per view rebuilds its tree from the data viewer using that view's
        // column list, then shows the view.
        Iterator viewsI2 = views.iterator();
        while (viewsI2.hasNext()) {
            View view = (View) viewsI2.next();
			pw.println("if (name.equals(\"RefreshTreeButton:"+view.getName()+"\")) {");
			pw.println("\tTreeList treeList = (TreeList) getTool().getComponentContainer().openComponentByName(\"TreeList:"+view.getName()+"\");");
			pw.println("\ttreeList.fetchDataViewer((DataViewer) getTool().getComponentContainer().openComponentByName" +
					"(\"DataViewer:"+view.getName()+"\"), (ArrayList) viewColumns.get(\""+view.getName()+"\"), true);");
			pw.println("\tgetTool().setLayout(\"ViewLayout:"+view.getName()+"\");");
			pw.println("\tgetTool().getTelespace().setTitle(\""+view.getName()+"\"); return; }");
		}

		// Saving is refused to users below DEPOSITOR. A DEPOSITOR may only create records (editing
		// must be null), and an AUTHOR may only replace records they authored. With no current
		// user, none of these checks refuse the save.
		pw.println("if (name.startsWith(\"SaveFormButton:\")) {");
		pw.println("int rights = acl.getCurrentUser() == null ? 0 : acl.getCurrentUser().getRights();");
		pw.println("if (acl.getCurrentUser() != null && rights < ACL.DEPOSITOR) { Application.messageBox(\"Insufficient access rights.\", \"Cannot save\", Application.OK, Application.ERROR); return; }");
		pw.println("if (acl.getCurrentUser() != null && rights == ACL.DEPOSITOR && editing != null) { Application.messageBox(\"Insufficient access rights.\", \"Cannot save\", Application.OK, Application.ERROR); return; }");
		pw.println("String formName = name.substring(name.indexOf(':') + 1);");
		pw.println("Transaction t = engine.openTransaction(false);");
		pw.println("try {");
		pw.println("\tif (editing != null) { Record record = engine.openRecord(editing);");
		pw.println("\tString author = record.openFieldAsString(\"_DocumentAuthor_\");");
		pw.println("\tif (rights == ACL.AUTHOR && !author.equals(acl.getCurrentUser().getUserName())) " +
				"{ Application.messageBox(\"Insufficient access rights.\", \"Cannot save\", Application.OK, Application.ERROR); t.commit(); return; } }");
		// A fresh record is built from the form's input texts plus _Form_ and, when a user is
		// known, _DocumentAuthor_. replaceRecord stores it whole in place of the edited record.
		pw.println("\tRecord record = engine.createRecord();");
		pw.println("\tIterator iter = ((Collection) formFields.get(formName)).iterator();");
		pw.println("\twhile (iter.hasNext()) {");
		pw.println("\t\tString fieldName = (String) iter.next();");
		pw.println("\t\tString value = ((TextComponent) getTool().getComponentContainer().openComponentByName(\"FieldEdit:\" + formName + \":\" + fieldName)).getText();");
		pw.println("\t\trecord.setFieldAsString(fieldName, value);");
		pw.println("\t}");
		pw.println("\trecord.setFieldAsString(\"_Form_\", formName);");
		pw.println("\tif (acl.getCurrentUser() != null) record.setFieldAsString(\"_DocumentAuthor_\", acl.getCurrentUser().getUserName());");
		pw.println("\tif (editing == null) engine.addRecord(record);");
		pw.println("\telse engine.replaceRecord(editing, record);");
		pw.println("\tt.commit();");
		pw.println("} catch (Exception e) {");
		pw.println("\tt.abort();");
		pw.println("\te.printStackTrace();");
		pw.println("}");
		// After saving, the tool goes back to the view the form was opened from, or to MainLayout
		// when lastView is null.
		pw.println("getTool().setLayout(lastView == null ? \"MainLayout\" : \"ViewLayout:\" + lastView);");
		pw.println("getTool().getTelespace().setTitle(lastView == null ? \"Main window\" : lastView);");
		pw.println("return; }");
		pw.println("if (name.startsWith(\"CancelFormButton:\")) {");
		pw.println("getTool().setLayout(lastView == null ? \"MainLayout\" : \"ViewLayout:\" + lastView);");
		pw.println("getTool().getTelespace().setTitle(lastView == null ? \"Main window\" : lastView);");
		pw.println("return; }");
		pw.println("if (name.startsWith(\"CancelViewButton:\")) {");
		pw.println("getTool().setLayout(\"MainLayout\");");
		pw.println("getTool().getTelespace().setTitle(\"Main window\");");
		pw.println("return; }");
		pw.println("}");
		pw.println("}");
		// Closing the writer flushes the generated source and closes the file stream that generate
		// opened.
		pw.close();
	}
	
	/**
	 * Renders each component with one XML renderer bound to the parent's owner document, so the
	 * produced elements can be appended directly under parent.
	 */
	protected void generateComponents(Element parent, Collection c) {
		ComponentRenderer renderer = ComponentRenderer.newXMLRenderer(parent.getOwnerDocument());
		Iterator iter = c.iterator();
		while (iter.hasNext()) {
			Component component = (Component) iter.next();
			parent.appendChild(renderer.render(component));
		}
	}

	/**
	 * Creates the per-form and per-view components. Their names, such as
	 * "FieldEdit:<form>:<field>", "FormLayout:<form>", "DataViewer:<view>", "TreeList:<view>" and
	 * the button prefixes, are the names the handler printed by writeClass looks up, so both must
	 * change together.
	 */
	protected Collection getDynamicComponents(String javaClass, ApplicationModel model, ComponentFactory factory) {
		Collection dynamicComponents = new ArrayList();
        
        DocApplicationModel dm = (DocApplicationModel) model;
        Iterator forms = dm.getForms();
        while (forms.hasNext()) {
            Form form = (Form) forms.next();
            
            Button saveButton = factory.newButton("SaveFormButton:"+form.getName(), "Save");
            dynamicComponents.add(saveButton);
            Button cancelButton = factory.newButton("CancelFormButton:"+form.getName(), "Cancel");
            dynamicComponents.add(cancelButton);
            
            // Each form layout starts with a 30-high button row holding Save and Cancel plus an
            // empty cell, followed by one row per field with its label and input.
            com.zenletia.toom.Layout formLayout = factory.newLayout("FormLayout:"+form.getName(), false);
            TableRow row = factory.newTableRow(null, 30);
            row.add(factory.newTableCell(null, saveButton.getName(), 0, 0, 5, 5, 5, 5));
            row.add(factory.newTableCell(null, cancelButton.getName(), 0, 0, 5, 5, 5, 5));
            row.add(factory.newTableCell(null, null));
            formLayout.add(row);
            
            // The layout height is 30 for the button row plus each field component's height. For
            // example, a text field and a multiline field, both with height 0, give 30 + 30 + 100
            // = 160.
            int formHeight = 30;
            
            Iterator fields = form.getFields();
            while (fields.hasNext()) {
                Field field = (Field) fields.next();
                
                StaticBox staticBox = factory.newStaticBox("FieldLabelStatic:"+form.getName()+":"+field.getName(), field.getLabel());
                dynamicComponents.add(staticBox);

                Component component = getFieldComponent(form, field, factory);
                dynamicComponents.add(component);
                
                row = factory.newTableRow(field.getName(), component.getHeight());
                row.add(factory.newTableCell(null, staticBox.getName(), 0, 0, 5, 5, 5, 5));
                row.add(factory.newTableCell(null, component.getName(), 0, 2, 5, 5, 5, 5));
                formLayout.add(row);
                
                formHeight += component.getHeight();
            }
    
            formLayout.setHeight(formHeight);
            row = factory.newTableRow(null);
            row.add(factory.newTableCell(null, null, 0, 3));
            formLayout.add(row);
     
            dynamicComponents.add(formLayout);
        }
            
        // Each view gets a tree list, five buttons, a data model over DocumentEngine and a data
        // viewer with the view's columns. Its layout puts the buttons in one row and the tree next
        // to the viewer below them.
        Iterator views = dm.getViews();
        while (views.hasNext()) {
            View view = (View) views.next();
            
            TreeList treeList = factory.newTreeList("TreeList:"+view.getName());
            dynamicComponents.add(treeList);
            
            Button addButton = factory.newButton("NewViewButton:"+view.getName(), "New");
            dynamicComponents.add(addButton);

            Button editButton = factory.newButton("EditViewButton:"+view.getName(), "Edit");
            dynamicComponents.add(editButton);

            Button deleteButton = factory.newButton("DeleteViewButton:"+view.getName(), "Delete");
            dynamicComponents.add(deleteButton);

            Button cancelButton = factory.newButton("CancelViewButton:"+view.getName(), "Cancel");
            dynamicComponents.add(cancelButton);

            Button refreshButton = factory.newButton("RefreshTreeButton:"+view.getName(), "Refresh tree");
            dynamicComponents.add(refreshButton);
            
            dynamicComponents.add(factory.newDataModel("DocumentDataModel:"+view.getName(), "DocumentEngine"));
            
            com.zenletia.toom.DataViewer viewer = factory.newDataViewer("DataViewer:"+view.getName(), "DocumentDataModel:"+view.getName());
            Iterator columns = view.getColumns();
            while (columns.hasNext()) {
                Column column = (Column) columns.next();
                viewer.add(factory.newDataColumn(column.getName(), column.getLabel()));
            }
            // Every viewer also gets a "_Read_" column with an empty label, after the model's own
            // columns.
            viewer.add(factory.newDataColumn("_Read_", ""));
            dynamicComponents.add(viewer);
            
            com.zenletia.toom.Layout layout = factory.newLayout("ViewLayout:"+view.getName(), false);
            TableRow row = factory.newTableRow(null, 30);
            row.add(factory.newTableCell(null, refreshButton.getName(), 0, 0, 5, 5, 5, 5));
            row.add(factory.newTableCell(null, addButton.getName(), 0, 0, 5, 5, 5, 5));
            row.add(factory.newTableCell(null, editButton.getName(), 0, 0, 5, 5, 5, 5));
            row.add(factory.newTableCell(null, deleteButton.getName(), 0, 0, 5, 5, 5, 5));
            row.add(factory.newTableCell(null, cancelButton.getName(), 0, 0, 5, 5, 5, 5));
            layout.add(row);
            row = factory.newTableRow(null);
            row.add(factory.newTableCell(null, treeList.getName(), 0, 0, 5, 5, 5, 5));
            row.add(factory.newTableCell(null, viewer.getName(), 0, 4, 5, 5, 5, 5));
            layout.add(row);
            dynamicComponents.add(layout);
            
        }
        
        return dynamicComponents;
	}

	/**
	 * Chooses the input component by the field's type string. A stored height of 0 selects the
	 * type's default height: 30 for text, combo box and date control; 100 for multiline text and
	 * list box; 150 for both rich text types. A combo box also receives the field's connection.
	 */
	protected Component getFieldComponent(Form form, Field field, ComponentFactory factory) {
        if (field.getType().equals("text")) {
            Component edit = factory.newTextBox("FieldEdit:"+form.getName()+":"+field.getName());
            if (field.getHeight() == 0) edit.setHeight(30);
            else edit.setHeight(field.getHeight());
            return edit;
        } 
        else if (field.getType().equals("richtext")) {
            Component edit = factory.newRichTextBox("FieldEdit:"+form.getName()+":"+field.getName());
            if (field.getHeight() == 0) edit.setHeight(150);
            else edit.setHeight(field.getHeight());
            return edit;
        } 
        else if (field.getType().equals("richtext (V2)")) {
            Component edit = factory.newRichTextBoxV2("FieldEdit:"+form.getName()+":"+field.getName());
            if (field.getHeight() == 0) edit.setHeight(150);
            else edit.setHeight(field.getHeight());
            return edit;
        } 
        else if (field.getType().equals("multiline text")) {
            Component edit = factory.newTextBox("FieldEdit:"+form.getName()+":"+field.getName(), true);
            if (field.getHeight() == 0) edit.setHeight(100);
            else edit.setHeight(field.getHeight());
            return edit;
        } 
        else if (field.getType().equals("combo box")) {
            Component edit = factory.newComboBox("FieldEdit:"+form.getName()+":"+field.getName(), true, field.getConnection());
            if (field.getHeight() == 0) edit.setHeight(30);
            else edit.setHeight(field.getHeight());
            return edit;
        } 
        else if (field.getType().equals("list box")) {
            Component edit = factory.newListBox("FieldEdit:"+form.getName()+":"+field.getName(), true);
            if (field.getHeight() == 0) edit.setHeight(100);
            else edit.setHeight(field.getHeight());
            return edit;
        } 
        else if (field.getType().equals("date control")) {
            Component edit = factory.newDateControl("FieldEdit:"+form.getName()+":"+field.getName());
            if (field.getHeight() == 0) edit.setHeight(30);
            else edit.setHeight(field.getHeight());
            return edit;
        } 
        // A type string not listed above yields null.
        return null;
    }
    
	/**
	 * Adds the fixed parts around the dynamic components: the handler class entry, the
	 * "DocumentEngine" that the generated handler and the data models open, and the main layout
	 * with the views and forms lists and their Open buttons.
	 */
	protected Collection getComponents(String handlerClass, ApplicationModel model) {
		ComponentFactory factory = ComponentFactory.newInstance();
		Collection dynamicComponents = getDynamicComponents(handlerClass, model, factory);
		dynamicComponents.add(factory.newHandlerClass(handlerClass));
		dynamicComponents.add(factory.newEngine("DocumentEngine"));
		StaticBox viewsStatic = factory.newStaticBox("ViewsStatic", "Views");
		dynamicComponents.add(viewsStatic);
		StaticBox formsStatic = factory.newStaticBox("FormsStatic", "Forms");
		dynamicComponents.add(formsStatic);
		StaticBox emptyStatic = factory.newStaticBox("BlankStatic", "");
		dynamicComponents.add(emptyStatic);
		Button openViewButton = factory.newButton("OpenViewButton", "Open view");
		dynamicComponents.add(openViewButton);
		Button openFormButton = factory.newButton("OpenFormButton", "Open form");
		dynamicComponents.add(openFormButton);
		ListBox viewListBox = factory.newListBox("ViewsList", true);
		dynamicComponents.add(viewListBox);
		ListBox formListBox = factory.newListBox("FormsList", true);
		dynamicComponents.add(formListBox);
		// MainLayout has a header row with the labels, list rows where each list spans three rows
		// next to the Open buttons, a filler row and a final row of three empty cells with height
		// 1.
		com.zenletia.toom.Layout layout = factory.newLayout("MainLayout", true);
		TableRow row = factory.newTableRow(null, 30);
		TableCell cell;
		row.add(cell = factory.newTableCell(null, viewsStatic.getName(), 0, 0, 5, 5, 5, 5));
		row.add(cell = factory.newTableCell(null, formsStatic.getName(), 0, 0, 5, 5, 5, 5));
		row.add(cell = factory.newTableCell(null, null));
		layout.add(row);
		row = factory.newTableRow(null, 30);
		row.add(cell = factory.newTableCell(null, viewListBox.getName(), 0, 0, 5, 5, 5, 5));
		cell.setRowSpan(3);
		row.add(cell = factory.newTableCell(null, formListBox.getName(), 0, 0, 5, 5, 5, 5));
		cell.setRowSpan(3);
		row.add(factory.newTableCell(null, openViewButton.getName(), 0, 0, 5, 5, 5, 5));
		layout.add(row);
		row = factory.newTableRow(null, 30);
		row.add(factory.newTableCell(null, openFormButton.getName(), 0, 0, 5, 5, 5, 5));
		layout.add(row);
		row = factory.newTableRow(null);
		row.add(factory.newTableCell(null, emptyStatic.getName(), 0, 0, 5, 5, 5, 5));
		layout.add(row);
		row = factory.newTableRow(null, 1);
		row.add(factory.newTableCell(null, null));
		row.add(factory.newTableCell(null, null));
		row.add(factory.newTableCell(null, null));
		layout.add(row);
		dynamicComponents.add(layout);
        return dynamicComponents;
	}

	public void generateWebModel(ApplicationModel model, String wp) {
		
	}
	
	/**
	 * Copies one view record under the new tool ID, then copies its columns in a separate columns
	 * transaction. It is called from the tool-clone transaction on projectRecordSet.
	 */
	protected void cloneView(Record r, Double oldID, Double newID) {
		Record oldRecord = r;
		String oldToolID = oldID.toString();
		String viewID = oldRecord.getRecordID().toString();
		Record r1 = viewsRecordSet.createRecord();
        Iterator i = oldRecord.getFieldNames();
        while (i.hasNext()) {
            String fieldName = (String) i.next();
			r1.setFieldAsString(fieldName, oldRecord.openFieldAsString(fieldName));
		}
		// Every field is first copied as a string. ToolID is then rewritten as a Double to point
		// at the new tool.
		r1.setFieldAsDouble("ToolID", newID);
		viewsRecordSet.addRecord(r1);
		Double newViewID = r1.getRecordID();
		if (oldToolID == null) return;
		if (viewID == null) return;
		if (newViewID == null) return;
		Set set = new HashSet();
        Transaction t = columnsRecordSet.openTransaction(false);
	    try {
	        RecordEnum e = columnsRecordSet.openRecordEnum();
	        while (e.hasMore()) {
	            r = e.openNext();
				// Columns are matched by string. With oldID 12 and a view ID of 40, only columns
				// whose ToolID reads "12.0" and whose ViewID reads "40.0" are copied.
				if (r.openFieldAsString("ToolID").equals(oldToolID) && r.openFieldAsString("ViewID").equals(viewID)) {
					r1 = columnsRecordSet.createRecord();
	                i = r.getFieldNames();
	                while (i.hasNext()) {
	                    String fieldName = (String) i.next();
						r1.setFieldAsString(fieldName, r.openFieldAsString(fieldName));
					}
					// Each column copy is repointed at both the new view and the new tool, unlike
					// CloneViewButton, which keeps the old ToolID.
					r1.setFieldAsString("ViewID", newViewID.toString());
					r1.setFieldAsDouble("ToolID", newID);
					set.add(r1);
				}
			}
			i = set.iterator();
			while (i.hasNext()) {
				columnsRecordSet.addRecord((Record) i.next());
			}
			t.commit();
		}
		catch (Exception e) {
			t.abort();
			e.printStackTrace();
		}
	}

	/**
	 * Form counterpart of cloneView: it copies the form record under the new tool ID. Its fields,
	 * matched by ToolID and FormID strings, are copied in a fields transaction and repointed at
	 * the new form and tool.
	 */
	protected void cloneForm(Record r, Double oldID, Double newID) {
		Record oldRecord = r;
		String oldToolID = oldID.toString();
		String formID = oldRecord.getRecordID().toString();
		Record r1 = formsRecordSet.createRecord();
        Iterator i = oldRecord.getFieldNames();
        while (i.hasNext()) {
            String fieldName = (String) i.next();
			r1.setFieldAsString(fieldName, oldRecord.openFieldAsString(fieldName));
		}
		r1.setFieldAsDouble("ToolID", newID);
		formsRecordSet.addRecord(r1);
		Double newFormID = r1.getRecordID();
		if (oldToolID == null) return;
		if (formID == null) return;
		if (newFormID == null) return;
		Set set = new HashSet();
        Transaction t = fieldsRecordSet.openTransaction(false);
	    try {
	        RecordEnum e = fieldsRecordSet.openRecordEnum();
	        while (e.hasMore()) {
	            r = e.openNext();
				if (r.openFieldAsString("ToolID").equals(oldToolID) && r.openFieldAsString("FormID").equals(formID)) {
					r1 = fieldsRecordSet.createRecord();
	                i = r.getFieldNames();
	                while (i.hasNext()) {
	                    String fieldName = (String) i.next();
						r1.setFieldAsString(fieldName, r.openFieldAsString(fieldName));
					}
					r1.setFieldAsString("FormID", newFormID.toString());
					r1.setFieldAsDouble("ToolID", newID);
					set.add(r1);
				}
			}
			i = set.iterator();
			while (i.hasNext()) {
				fieldsRecordSet.addRecord((Record) i.next());
			}
			t.commit();
		}
		catch (Exception e) {
			t.abort();
			e.printStackTrace();
		}
	}
}
