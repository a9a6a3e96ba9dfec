/*
 * Drives the accommodation invoices screen. onSetUIProperties looks up the viewer, edit fields and
 * record set once, and the handlers then react to component names. Search2Button and
 * NoSearchButton change the list filter, and AddObjectButton, EditObjectButton and GenerateButton
 * set editingObject. SaveObjectButton then uses openedLayout and editingObject to add or replace a
 * record. Each record-set read or write runs in a transaction that is ended, committed or aborted
 * on failure, and key presses in the amount fields queue calls that recompute profit and balance.
 */
package com.zenletia.jam.glue;

import com.zenletia.jam.TableConstraintSpecifiedIDs;
import com.zenletia.jam.TableConstraints;
import com.zenletia.jpeer.Application;
import com.zenletia.jpeer.DataViewer;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.Edit;
import com.zenletia.jpeer.Layout;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.ScheduledCall;
import com.zenletia.jpeer.Transaction;

//*********************************************************************
// AccomInvoicesGlue
//*********************************************************************
// Glue object for the accommodation invoices tool
//*********************************************************************

public class AccomInvoicesGlue extends Dispatch
{
	protected Edit nameSearchEdit;
	protected Edit totalValueEdit;
	protected Edit costsEdit;
	protected Edit profitEdit;
	protected Edit generateEdit;
	protected RecordSetEngine objectRecordSet;
	protected DataViewer objectViewer;
	/**
	 * ID of the record the entry layout works on; null means Save adds a new record instead of
	 * replacing one.
	 */
	protected Double editingObject;
	/**
	 * Set true only at the end of onSetUIProperties, so onChange ignores events fired while
	 * components are still being looked up.
	 */
	protected boolean uiInitialized = false;
	/**
	 * Layout returned by setLayout on Add or Edit; Save copies its fields into the new record, so
	 * Save depends on one of those having run first.
	 */
	protected Layout openedLayout;
	protected Edit balanceEdit;
	protected Edit depositEdit;

	public void onSetUIProperties ()
	{
		super.onSetUIProperties();

		objectViewer = (DataViewer) getTool().getComponentContainer().
			openComponentByName("ObjectViewer");

		generateEdit = (Edit) getTool().getComponentContainer().
			openComponentByName("GenerateEdit");

		nameSearchEdit = (Edit) getTool().getComponentContainer().
			openComponentByName("NameSearchEdit");

		totalValueEdit = (Edit) getTool().getComponentContainer().
			openComponentByName("InvoiceTotalValueEdit");

		costsEdit = (Edit) getTool().getComponentContainer().
			openComponentByName("CostsEdit");

		profitEdit = (Edit) getTool().getComponentContainer().
			openComponentByName("ProfitEdit");

		depositEdit = (Edit) getTool().getComponentContainer().
			openComponentByName("DepositEdit");

		balanceEdit = (Edit) getTool().getComponentContainer().
			openComponentByName("BalanceEdit");

		objectRecordSet = (RecordSetEngine) getTool().getComponentContainer().
			openComponentByName("ObjectRecordSet");

		objectViewer.sortByColumn("Date due", false);

		uiInitialized = true;
	}

	public void onChange (String compName)
	{
		if (! uiInitialized)
			return;
	}

	public void onClick (String compName)
	{
		// *****************************
		// Generate button
		// *****************************
		if (compName.equals("GenerateButton"))
		{
			// A value of -1.0 from getIDOfFocusRow means no row has focus, so the handler stops
			// before opening a transaction.
			Double rowID = objectViewer.getIDOfFocusRow();
			if (rowID.doubleValue() == -1.0)
				return;

			Transaction trans = objectRecordSet.openTransaction(true);
			try {
				Record rec = objectRecordSet.openRecord(rowID);
				// Generating also marks this row as the edited one, so a later Save replaces it
				// rather than adding a record.
				editingObject = rowID;
				StringBuffer buf = new StringBuffer();

				// Each field is followed by a newline: ClientName "Ann" and RoomType "Double" give
				// the text "Ann\nDouble\n".
				buf.append(rec.openFieldAsString("ClientName")).append('\n');
				buf.append(rec.openFieldAsString("RoomType")).append('\n');
				
				generateEdit.setText(buf.toString());
				
				trans.endRead();
			} catch (Exception e) {
				trans.abort();
				e.printStackTrace();
			}
		}

		// ***********************
		// Search button
		// ***********************
		if (compName.equals("Search2Button"))
		{
			String searchString = nameSearchEdit.getText();
			Transaction trans = objectRecordSet.openTransaction(true);
			TableConstraints objectsConstraints = new TableConstraints();
			try {
				TableConstraintSpecifiedIDs constraint =
					new TableConstraintSpecifiedIDs();
				objectsConstraints.add(constraint);

				RecordEnum recEnum = objectRecordSet.openRecordEnum();

				while (recEnum.hasMore())
				{
					Record rec = recEnum.openNext();
					String hotelName = rec.openFieldAsString("HotelName");
					// indexOf is a case-sensitive substring test; an empty search string matches
					// at index 0, so every record is kept.
					if (hotelName.indexOf(searchString) != -1)
						constraint.add(rec.getRecordID());
				}

				trans.endRead();
			} catch (Exception e) {
				trans.abort();
				e.printStackTrace();
			}

			// Applied even after a failed read, in which case the constraint holds only the IDs
			// gathered before the exception.
			objectViewer.setConstraints(objectsConstraints);
			getTool().setLayout("ObjectsLayout");
		}

		// *****************************
		// NoSearch button
		// *****************************
		if (compName.equals("NoSearchButton"))
		{
			objectViewer.setConstraints(null);
			getTool().setLayout("ObjectsLayout");
		}

		// ***********************
		// AddObject button
		// ***********************
		if (compName.equals("AddObjectButton"))
		{
			openedLayout = getTool().setLayout("ObjectLayout", true);
			editingObject = null;
		}

		// ******************************
		// EditObject button
		// ******************************
		if (compName.equals("EditObjectButton"))
		{
			Double rowID = objectViewer.getIDOfFocusRow();
			if (rowID.doubleValue() == -1.0)
				return;

			Transaction trans = objectRecordSet.openTransaction(true);
			try {
				Record rec = objectRecordSet.openRecord(rowID);

				editingObject = rowID;

				openedLayout = getTool().setLayout("ObjectLayout", rec);

				trans.endRead();
			} catch (Exception e) {
				trans.abort();
				e.printStackTrace();
			}
		}

		// ******************************
		// DeleteObject button
		// ******************************
		if (compName.equals("DeleteObjectButton"))
		{
			Double rowID = objectViewer.getIDOfFocusRow();
			if (rowID.doubleValue() == -1.0)
				return;
			// Only answer YES goes ahead; any other answer cancels.
			int ret = Application.messageBox(
				"Are you sure you want to delete the record?","Deleting",
				Application.YESNO, Application.QUESTION);
			if (ret != Application.YES)
				return;

			// Opened with false and closed by commit, unlike the read passes; only the single
			// focus row is removed.
			Transaction trans = objectRecordSet.openTransaction(false);
			try {
				objectRecordSet.removeRecord(rowID);

				trans.commit();
			} catch (Exception e) {
				trans.abort();
				e.printStackTrace();
			}

		}

		// **************************
		// SaveObject button
		// **************************
		if (compName.equals("SaveObjectButton"))
		{
			Transaction trans = objectRecordSet.openTransaction(false);
			try {
				// A fresh record is filled from the layout each time, so replaceRecord swaps in
				// the whole record rather than patching fields.
				Record rec = objectRecordSet.createRecord();
				
				// If neither Add nor Edit ran first, openedLayout is null and this throws inside
				// the try, so the transaction is aborted and the error box is shown.
				openedLayout.updateFields(rec);

				if (editingObject == null)
					objectRecordSet.addRecord(rec);
				else
					objectRecordSet.replaceRecord(editingObject, rec);

				trans.commit();

				// Back to the list only when the save committed.
				getTool().setLayout("ObjectsLayout");
			} catch (Exception e) {
				trans.abort();
				e.printStackTrace();
				Application.messageBox("Error saving record", "Error", Application.OK, Application.ERROR);
			}
		}
	}

	public void onDoubleClick (String compName)
	{
		// Double-clicking a list row reuses the Edit button path, including its no-focus check.
		if (compName.equals("ObjectViewer"))
			onClick("EditObjectButton");
	}
	
	public void onKeyPressed (String compName)
	{
		// InvoiceTotalValueEdit appears in both conditions, so a key there queues both the profit
		// and the balance recalculation.
		if (compName.equals("InvoiceTotalValueEdit") || compName.equals("CostsEdit"))
		{
			scheduleCall(new ScheduledCall()
			{
				public void run()
				{
					try {
						try{
							// Both fields must parse as whole numbers: total 500 and costs 320
							// give profit 180, while text such as 12.5 or an empty field throws
							// and shows "bad format".
							int profit = Integer.parseInt(totalValueEdit.getText()) - 
							Integer.parseInt(costsEdit.getText());
						profitEdit.setText(String.valueOf(profit));
						} catch (Exception e) {
							profitEdit.setText("bad format");
						}	
					} finally {}
				}
			});
		}
		
		if (compName.equals("InvoiceTotalValueEdit") || compName.equals("DepositEdit"))
		{
			scheduleCall(new ScheduledCall()
			{
				public void run()
				{
					try {
						try{
							// Same rule as profit: total 500 and deposit 100 give balance 400, and
							// any unparseable field shows "bad format".
							int balance = Integer.parseInt(totalValueEdit.getText()) - 
							Integer.parseInt(depositEdit.getText());
							balanceEdit.setText(String.valueOf(balance));
						} catch (Exception e) {
							balanceEdit.setText("bad format");
						}	
					} finally {}
				}
			});
		}		
	}
}
