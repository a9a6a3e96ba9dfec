/*
 * Drives the accommodation orders screen. onSetUIProperties looks up its components and fills two
 * combos and their maps. The hotel combo and hotels map, name to address, come from the jam.Accom
 * tool's ObjectRecordSet. The client combo and clients map, name to email, come from the
 * jam.AddressBook tool's PersonRecordSet. onChange uses those maps to copy the chosen hotel's
 * address and client's email into the order form, and recomputes the nights from the two dates.
 * onClick handles searching, passes the order's dates and price to the hotel tool's search, and
 * runs add, edit, delete and save on ObjectRecordSet, with editingObject and openedLayout carrying
 * state from Add or Edit to Save.
 */
package com.zenletia.jam.glue;

import com.zenletia.jam.TableConstraintSpecifiedIDs;
import com.zenletia.jam.TableConstraints;
import com.zenletia.jam.TranslationMemory;
import com.zenletia.jpeer.Application;
import com.zenletia.jpeer.ComboBox;
import com.zenletia.jpeer.DataViewer;
import com.zenletia.jpeer.DateControl;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.Edit;
import com.zenletia.jpeer.Layout;
import com.zenletia.jpeer.Misc;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Tool;
import com.zenletia.jpeer.Transaction;
import com.zenletia.jpeer.UITelespace;

import java.util.HashMap;
import java.util.Iterator;

import org.ixnorix.Datum;

//*********************************************************************
// AccomOrdersGlue
//*********************************************************************
// Glue object for the accommodation orders tool
//*********************************************************************

public class AccomOrdersGlue extends Dispatch {
	protected Edit nameSearchEdit;
	protected Edit hotelNameEdit;
	protected Edit hotelAddressEdit;
	protected Edit clientNameEdit;
	protected Edit clientEmailEdit;
	protected Edit numberOfNightsEdit;
	protected Edit pricePerPersonEdit;
	protected DateControl arrivalDate;
	protected DateControl departureDate;
	protected ComboBox hotelNameCombo;
	protected ComboBox clientNameCombo;
	protected RecordSetEngine objectRecordSet;
	protected DataViewer objectViewer;
	/**
	 * ID of the order opened by EditObjectButton; null after AddObjectButton, so Save adds instead
	 * of replacing.
	 */
	protected Double editingObject;
	protected boolean uiInitialized = false;
	protected Layout openedLayout;
	/**
	 * Keyed by hotel name; duplicate names keep the address of the last record read, while the
	 * combo lists each one.
	 */
	protected HashMap hotels;
	/**
	 * Keyed by client name with the email as value; stays null if opening the jam.Accom tool
	 * fails, since the outer catch then skips the client pass.
	 */
	protected HashMap clients;

	public void onSetUIProperties() {
		super.onSetUIProperties();

		objectViewer = (DataViewer) getTool().getComponentContainer().openComponentByName("ObjectViewer");

		pricePerPersonEdit = (Edit) getTool().getComponentContainer().openComponentByName("PricePerPersonPerNightEdit");

		hotelNameEdit = (Edit) getTool().getComponentContainer().openComponentByName("HotelNameEdit");

		hotelAddressEdit = (Edit) getTool().getComponentContainer().openComponentByName("HotelAddressEdit");

		clientNameEdit = (Edit) getTool().getComponentContainer().openComponentByName("ClientNameEdit");

		clientEmailEdit = (Edit) getTool().getComponentContainer().openComponentByName("ClientEmailEdit");

		numberOfNightsEdit = (Edit) getTool().getComponentContainer().openComponentByName("NumberOfNightsEdit");

		arrivalDate = (DateControl) getTool().getComponentContainer().openComponentByName("ArrivalDate");

		departureDate = (DateControl) getTool().getComponentContainer().openComponentByName("DepartureDate");

		clientNameCombo = (ComboBox) getTool().getComponentContainer().openComponentByName("ClientNameCombo");

		hotelNameCombo = (ComboBox) getTool().getComponentContainer().openComponentByName("HotelNameCombo");

		nameSearchEdit = (Edit) getTool().getComponentContainer().openComponentByName("NameSearchEdit");

		objectRecordSet = (RecordSetEngine) getTool().getComponentContainer()
				.openComponentByName("ObjectRecordSet");

		objectViewer.sortByColumn("Payment due date");

		// combo box 1, fill with the hotel names and remember their addresses

		this.hotels = new HashMap();

		// Each source tool has its own read transaction, so a failure while reading hotels is
		// aborted and printed but the client pass still runs; only a failure opening a tool,
		// record set or transaction reaches the outer catch.
		try {
			RecordSetEngine recordSet = (RecordSetEngine) getTool().getTelespace().getToolContainer()
					.openTool("jam.Accom").getComponentContainer()
					.openComponentByName("ObjectRecordSet");

			Transaction trans = recordSet.openTransaction(true);

			try {
				RecordEnum recEnum = recordSet.openRecordEnum();
				while (recEnum.hasMore()) {
					Record rec = recEnum.openNext();
					String name = rec.openFieldAsString("Name");
					String location = rec.openFieldAsString("Address");

					hotelNameCombo.addItem(name);

					this.hotels.put(name, location);
				}
				trans.endRead();

			} catch (Exception e) {
				trans.abort();
				e.printStackTrace();
			}

			// combo box 2, set the client name

			this.clients = new HashMap();

			RecordSetEngine recordSet2 = (RecordSetEngine) getTool().getTelespace().getToolContainer()
					.openTool("jam.AddressBook").getComponentContainer()
					.openComponentByName("PersonRecordSet");

			Transaction trans2 = recordSet2.openTransaction(true);

			try {
				RecordEnum recEnum2 = recordSet2.openRecordEnum();
				while (recEnum2.hasMore()) {
					Record rec = recEnum2.openNext();
					String name = rec.openFieldAsString("Name");
					String email = rec.openFieldAsString("Email");

					clientNameCombo.addItem(name);

					this.clients.put(name, email);
				}
				trans2.endRead();

			} catch (Exception e) {
				trans2.abort();
				e.printStackTrace();
			}
		} catch (Exception e) {
			Misc.error("I. error");
		}

		// Set even when loading failed, so onChange runs with whatever combo items and map entries
		// were gathered.
		uiInitialized = true;
	}

	public void onChange(String compName) {
		if (!uiInitialized)
			return;
		// Both date texts are parsed as Datum values and their difference is written to the nights
		// field whenever either date changes.
		if (compName.equals("ArrivalDate") || compName.equals("DepartureDate")) {
			// update period length
			Datum arrival = new Datum(arrivalDate.getText());
			Datum departure = new Datum(departureDate.getText());
			numberOfNightsEdit.setText(
					String.valueOf(arrival.difference(departure)));
		}
		if (compName.equals("HotelNameCombo")) {
			String hotel = hotelNameCombo.getText();
			hotelNameEdit.setText(hotel);
			// A name absent from the map yields null from HashMap.get, and that null is what is
			// passed to the address edit.
			String address = (String) this.hotels.get(hotel);
			hotelAddressEdit.setText(address);
		}
		if (compName.equals("ClientNameCombo")) {
			String client = clientNameCombo.getText();
			clientNameEdit.setText(client);
			String email = (String) this.clients.get(client);
			clientEmailEdit.setText(email);
		}
	}

	public void onClick(String compName) {
		// **********************
		// Search for hotels
		// **********************
		if (compName.equals("SearchForHotelsButton")) {
			UITelespace uits = getTool().getTelespace().getUITelespace();
			int hotelstab = uits.tabbed.indexOfTab(TranslationMemory.translate("Hotels"));
			uits.tabbed.setSelectedIndex(hotelstab);

			// set up normal results view
			Tool hotelsTool = getTool().getTelespace().getToolContainer().openTool("jam.Accom");

			// The hotel tool is switched to SearchLayout, then the arrival date, departure date
			// and price per person per night are copied into its search fields as text.
			hotelsTool.setLayout("SearchLayout");

			// move the search parameters over to the proper view, so they are populated
			hotelsTool.getComponentContainer().openTextComponentByName("PeriodFromSearchDate")
					.setText(arrivalDate.getText());

			hotelsTool.getComponentContainer().openTextComponentByName("PeriodToSearchDate")
					.setText(departureDate.getText());

			hotelsTool.getComponentContainer().openTextComponentByName("MaxPriceSearchEdit")
					.setText(pricePerPersonEdit.getText());

			return;
		}

		// ***********************
		// Search button
		// ***********************
		if (compName.equals("Search2Button")) {
			String searchString = nameSearchEdit.getText();
			Transaction trans = objectRecordSet.openTransaction(true);
			TableConstraints objectsConstraints = new TableConstraints();
			try {
				TableConstraintSpecifiedIDs constraint = new TableConstraintSpecifiedIDs();
				objectsConstraints.add(constraint);

				RecordEnum recEnum = objectRecordSet.openRecordEnum();

				while (recEnum.hasMore()) {
					Record rec = recEnum.openNext();
					String clientName = rec.openFieldAsString("ClientName");
					// Case-sensitive substring match on ClientName; an empty search string matches
					// every order.
					if (clientName.indexOf(searchString) != -1)
						constraint.add(rec.getRecordID());
				}

				trans.endRead();
			} catch (Exception e) {
				trans.abort();
				e.printStackTrace();
			}

			// Applied even after a failed read, keeping only the IDs gathered before the
			// exception.
			objectViewer.setConstraints(objectsConstraints);
			getTool().setLayout("ObjectsLayout");
		}

		// *****************************
		// NoSearch button
		// *****************************
		if (compName.equals("NoSearchButton")) {
			objectViewer.setConstraints(null);
			getTool().setLayout("ObjectsLayout");
		}

		// ***********************
		// AddObject button
		// ***********************
		if (compName.equals("AddObjectButton")) {
			openedLayout = getTool().setLayout("ObjectLayout", true);
			editingObject = null;
		}

		// ******************************
		// EditObject button
		// ******************************
		if (compName.equals("EditObjectButton")) {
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
		if (compName.equals("DeleteObjectButton")) {
			// The focus row only gates the action; the rows actually removed are the ones returned
			// by getSelectedRows.
			Double rowID = objectViewer.getIDOfFocusRow();
			if (rowID.doubleValue() == -1.0)
				return;

			int ret = Application.messageBox(
					"Are you sure you want to delete the record(s)?", "Deleting",
					Application.YESNO, Application.QUESTION);
			if (ret != Application.YES)
				return;

			// Each selected entry is cast to Double, the same ID type getIDOfFocusRow returns.
			Iterator i = objectViewer.getSelectedRows().iterator();

			Transaction trans = objectRecordSet.openTransaction(false);
			try {
				// All removals share one transaction: if any removeRecord throws, commit is never
				// reached and the whole transaction is aborted.
				while (i.hasNext()) {
					rowID = (Double) i.next();
					objectRecordSet.removeRecord(rowID);
				}
				trans.commit();
			} catch (Exception e) {
				trans.abort();
				e.printStackTrace();
			}

		}

		// **************************
		// SaveObject button
		// **************************
		if (compName.equals("SaveObjectButton")) {
			Transaction trans = objectRecordSet.openTransaction(false);
			try {
				// The record is filled from openedLayout, which Add or Edit must have set, and
				// editingObject then chooses between addRecord and replaceRecord.
				Record rec = objectRecordSet.createRecord();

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

	public void onDoubleClick(String compName) {
		// Double-clicking a list row reuses the Edit button path, including its no-focus check.
		if (compName.equals("ObjectViewer"))
			onClick("EditObjectButton");
	}

	public void onEvent(String eventName, String compName, String text) {
	}
}
