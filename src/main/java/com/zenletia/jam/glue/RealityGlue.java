/*
 * Manages object records in ObjectRecordSet through a list layout, ObjectsLayout, holding
 * ObjectViewer, and a form layout, ObjectLayout. On setup it looks up the components, gives the
 * diagram a model with a line and a rectangle, offers two types in the combo, and sorts the viewer
 * by ValidFrom. Add and Edit open the form, keep the returned Layout in openedLayout, and set
 * editingObject to null or to the record ID. Save fills a new record from openedLayout, then adds
 * it or replaces editingObject. A double click on the viewer takes the same path as the Edit
 * button.
 */
package com.zenletia.jam.glue;

import com.zenletia.jam.Diagram;
import com.zenletia.jam.diagram.BasicDiagramModel;
import com.zenletia.jam.diagram.Line;
import com.zenletia.jam.diagram.Rectangle;
import com.zenletia.jpeer.Application;
import com.zenletia.jpeer.Button;
import com.zenletia.jpeer.ComboBox;
import com.zenletia.jpeer.DataViewer;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.Edit;
import com.zenletia.jpeer.Layout;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Transaction;

import org.ixnorix.Datum;

public class RealityGlue extends Dispatch
{
	protected Edit validFromEdit;
	protected Edit validToEdit;
	protected Edit titleEdit;
	protected Edit descEdit;
	protected Edit addressEdit;
	protected ComboBox typeCombo;
	
	/**
	 * Used as a checkbox, and its state is stored in the record's "Urgent" field as "!" when
	 * checked and "" when not.
	 */
	protected Button objectUrgentCheckbox;
	
	protected RecordSetEngine objectRecordSet;	
	protected DataViewer objectViewer;
	
	protected Diagram diagram;
	
	/**
	 * When this is null, Save adds a record; otherwise it replaces the record with this ID.
	 */
	protected Double editingObject;
	protected boolean uiInitialized = false;
	/**
	 * Save calls updateFields on this, so Add or Edit must have opened the form before Save is
	 * clicked.
	 */
	protected Layout openedLayout;
	
	public void onSetUIProperties()
	{
		super.onSetUIProperties();
		
		objectViewer = (DataViewer)getTool().getComponentContainer().openComponentByName("ObjectViewer");
		
		validFromEdit = (Edit)getTool().getComponentContainer().openComponentByName("ValidFromEdit");
		validToEdit = (Edit)getTool().getComponentContainer().openComponentByName("ValidToEdit");
		titleEdit = (Edit)getTool().getComponentContainer().openComponentByName("TitleEdit");
		descEdit = (Edit)getTool().getComponentContainer().openComponentByName("DescEdit"); 
		addressEdit = (Edit)getTool().getComponentContainer().openComponentByName("AddressEdit");
		
		objectRecordSet = (RecordSetEngine)getTool().getComponentContainer().openComponentByName("ObjectRecordSet");
		typeCombo = (ComboBox)getTool().getComponentContainer().openComponentByName("TypeCombo");
		objectUrgentCheckbox = (Button)getTool().getComponentContainer().openComponentByName("UrgentCheckbox");
		
		//------ diagram ---------
		
		diagram = (Diagram)getTool().getComponentContainer().openComponentByName("Diagram"); 
		BasicDiagramModel model = new BasicDiagramModel();
		
		// The model is attached first, and the shapes are then added to the model the diagram
		// already uses.
		diagram.setModel(model);
		
		model.add(new Line(0, 0, 200, 200)); 
		model.add(new Rectangle(100, 100, 1000, 800)) ;
		
		typeCombo.addItem("Sale");
		typeCombo.addItem("Loan");
		// Each new form starts with "Sale" chosen unless the layout sets the combo otherwise.
		typeCombo.setSelectionText("Sale");
		
		objectViewer.sortByColumn("ValidFrom");		

		uiInitialized = true;
					
	}
	
	public void onClick(String name)
	{
		if(name.equals("AddObjectButton"))
		{
			// Opened without a record, so only the defaults set below go into the form.
			openedLayout = getTool().setLayout("ObjectLayout", true);
					
			// Fill with default values
			
			validFromEdit.setText(new Datum().toString());
			// Both validity dates start as the text of a new Datum.
			validToEdit.setText(new Datum().toString());
			objectUrgentCheckbox.setSelected(false);
					
			editingObject = null;
		}
	
		if(name.equals("EditObjectButton"))
		{
			Double id = objectViewer.getIDOfFocusRow();
			// A value of -1 means no row has focus, and the handler then returns silently with no
			// message.
			if(id.doubleValue() == -1)
				return;
			
			Transaction t  = objectRecordSet.openTransaction(true);
			
			try	{
				Record record = objectRecordSet.openRecord(id);
	
				// The record is passed to setLayout here, and of the form fields this method sets
				// only the checkbox by hand.
				openedLayout = getTool().setLayout("ObjectLayout", record);
				
				// Only an exact "!" checks the box; any other text leaves it unchecked.
				objectUrgentCheckbox.setSelected(record.openFieldAsString("Urgent").equals("!"));
						
				editingObject = id;
	
				t.endRead();
			}
			catch (Exception e)
			{
				t.abort();
				e.printStackTrace();
				Application.messageBox("Error reading record", "Error", Application.OK, Application.ERROR);
				// After a read error the list layout is shown again instead of a half-filled form.
				getTool().setLayout("ObjectsLayout");
			}
		}
			
		if(name.equals("DeleteObjectButton"))
		{
			Double id = objectViewer.getIDOfFocusRow();

			if(id.doubleValue() == -1)
				return;

			int answer = Application.messageBox(
				"Are you sure you want to delete the record?", 
				"Deleting", 
				Application.YESNO, 
				Application.QUESTION);
			
			if(answer != Application.YES)
				return;

			Transaction t = objectRecordSet.openTransaction(false);
			
			try {
				// A failed removal is aborted and printed, and no message box is shown.
				objectRecordSet.removeRecord(id);

				t.commit();

			} catch (Exception e) {
				t.abort();
				e.printStackTrace();
			}
		}			

		if(name.equals("SaveObjectButton"))
		{						
			Transaction t = objectRecordSet.openTransaction(false);
			try {
				Record record = objectRecordSet.createRecord();
				
				// The form's fields are copied in first, and "Urgent" is set next, so the checkbox
				// decides that field.
				openedLayout.updateFields(record);
				
				record.setFieldAsString("Urgent", objectUrgentCheckbox.isChecked() ? "!" : "");
				
				if(editingObject == null)
					objectRecordSet.addRecord(record);
				else
					objectRecordSet.replaceRecord(editingObject, record);

				// The list layout is shown again only after a successful commit; on failure the
				// form stays open.
				t.commit();
				
				// Back to objects list, only once saved
				
				getTool().setLayout("ObjectsLayout");
			} catch (Exception e) {
				t.abort();
				e.printStackTrace();
				Application.messageBox("Error saving record", "Error", Application.OK, Application.ERROR);
			}
		}
	}	
	
	/**
	 * Reuses the Edit handler, including its -1 check, so a double click on a blank area does
	 * nothing.
	 */
	public void onDoubleClick(String name)	
	{
		//--- Open double clicked record ---

		if(name.equals("ObjectViewer"))
			onClick("EditObjectButton");
	}
}
