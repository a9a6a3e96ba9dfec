/*
 * Drives an accommodation tool by looking up named UI components once and then acting on button
 * clicks by name. The clicks search, add, edit, save, delete and import records in
 * ObjectRecordSet. Each record carries numbered rate slots, which the inner Hotel class reads into
 * parallel arrays of client price and validity dates. A search filters every record by the client
 * prices valid on the PeriodFromSearchDate and by text fields, then limits ObjectViewer to the
 * matching IDs. Save depends on the layout and record ID left by the last Add or Edit.
 */
package com.zenletia.jam.glue;

import co.uk.czechpoint.logic.ImportHelper;

import com.zenletia.jam.TableConstraintSpecifiedIDs;
import com.zenletia.jam.TableConstraints;
import com.zenletia.jpeer.Application;
import com.zenletia.jpeer.Button;
import com.zenletia.jpeer.ComboBox;
import com.zenletia.jpeer.ComponentContainer;
import com.zenletia.jpeer.DataViewer;
import com.zenletia.jpeer.DateControl;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.Edit;
import com.zenletia.jpeer.Layout;
import com.zenletia.jpeer.Misc;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Static;
import com.zenletia.jpeer.TextComponent;
import com.zenletia.jpeer.Transaction;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.ixnorix.Datum;

public class AccomGlue extends Dispatch {
	protected Button hideEmptyButton;
	protected Edit nameEdit;
	protected Edit minPriceSearchEdit;
	protected Edit maxPriceSearchEdit;
	protected Edit nameSearchEdit;
	protected Edit townSearchEdit;
	protected Edit addressSearchEdit;
	protected Edit subtitleEdit;
	protected Edit addressEdit;
	protected Edit townEdit;
	protected Edit remarksEdit;
	protected ComboBox typeCombo;
	protected ComboBox typeSearchCombo;
	protected RecordSetEngine objectRecordSet;
	protected DataViewer objectViewer;
	protected Double editingObject;
	protected boolean uiInitialized = false;
	protected Layout openedLayout;
	protected boolean hiddenEmptyFields = false;
	
	/**
	 * Number of rate slots per record; component and field names carry suffixes from 1 up to this
	 * value.
	 */
	public static final int PRICE_FIELDS = 50;
	
	protected Static[] arrowStatic;
	protected DateControl periodFromSearchDate;
	protected DateControl periodToSearchDate;
	
	/**
	 * Snapshot of one record's rate slots, where slot i (counted from 1) is stored at array index
	 * i - 1.
	 */
	class Hotel {
		protected double[] price = new double[SIZE];
		protected Datum[] validFrom = new Datum[SIZE];
		protected Datum[] validTo = new Datum[SIZE];
		
		protected static final int SIZE = PRICE_FIELDS;
		
		public Hotel(Record record) {
			for (int i = 1; i <= SIZE; i++) {
				try {
					price[i - 1] = record.openFieldAsDouble("ClientRate" + i);
					validFrom[i - 1] =
						new Datum(record.openFieldAsString("PeriodFrom" + i));
					validTo[i - 1] =
						new Datum(record.openFieldAsString("PeriodTo" + i));
				} catch (NumberFormatException e) {
					// A NumberFormatException from any read in this slot sets its price to 0,
					// which hasIndex treats as empty, so the slot's dates are never read.
					price[i - 1] = 0;
				}
			}
		}
		
		public Set getCurrentClientPrices() {
			return getPeriodClientPrices(new Datum());
		}
		
		public Set getPeriodClientPrices(String date) {
			return getPeriodClientPrices(new Datum(date));
		}
		
		/**
		 * Collects the prices of the slots valid on the date into a HashSet, so two slots priced
		 * the same give one entry: slots 2 and 5, both at 70.0, yield {70.0}.
		 */
		public Set getPeriodClientPrices(Datum date) {
			Set indexes = getPeriodPriceIndexes(date);
			Iterator iter = indexes.iterator();
			Set prices = new HashSet();
			while (iter.hasNext()) {
				int i = ((Integer)iter.next()).intValue();
				prices.add(new Double(price[i - 1]));
			}
			return prices;
		}
		
		public boolean hasIndex(int index) {
			return price[index - 1] != 0;
		}
		
		/**
		 * A slot counts only if its price is non-zero and the date falls between its from and to
		 * dates, both ends included, after each has passed through thisYear().
		 */
		public Set getPeriodPriceIndexes(Datum date) {
			Set indexes = new HashSet();
			for (int i = 1; i <= SIZE; i++) {
				if (hasIndex(i)) {
					Datum from = validFrom[i - 1].thisYear();
					Datum to = validTo[i - 1].thisYear();
					from.difference(to);
					if (date.compareTo(from) >= 0 && date.compareTo(to) <= 0) {
						indexes.add(new Integer(i));
					}
				}
			}
			return indexes;
		}
	}
	
	/**
	 * Caches components by name, and the click handlers use these fields, so this must run before
	 * them.
	 */
	public void onSetUIProperties() {
		super.onSetUIProperties();
		
		periodFromSearchDate = (DateControl)getTool().getComponentContainer().openComponentByName("PeriodFromSearchDate");
		periodToSearchDate = (DateControl)getTool().getComponentContainer().openComponentByName("PeriodToSearchDate");
		
		objectViewer = (DataViewer)getTool().getComponentContainer().openComponentByName("ObjectViewer");
		
		nameEdit = (Edit)getTool().getComponentContainer().openComponentByName("NameEdit");
		
		minPriceSearchEdit = (Edit)getTool().getComponentContainer().openComponentByName("MinPriceSearchEdit");
		maxPriceSearchEdit = (Edit)getTool().getComponentContainer().openComponentByName("MaxPriceSearchEdit");
		
		nameSearchEdit = (Edit)getTool().getComponentContainer().openComponentByName("NameSearchEdit");
		townSearchEdit = (Edit)getTool().getComponentContainer().openComponentByName("TownSearchEdit");
		addressSearchEdit = (Edit)getTool().getComponentContainer().openComponentByName("AddressSearchEdit");
		
		subtitleEdit = (Edit)getTool().getComponentContainer().openComponentByName("SubtitleEdit");
		townEdit = (Edit)getTool().getComponentContainer().openComponentByName("TownEdit");
		remarksEdit = (Edit)getTool().getComponentContainer().openComponentByName("RemarksEdit");
		addressEdit = (Edit)getTool().getComponentContainer().openComponentByName("AddressEdit");
		
		objectRecordSet = (RecordSetEngine)getTool().getComponentContainer().openComponentByName("ObjectRecordSet");
		typeCombo = (ComboBox)getTool().getComponentContainer().openComponentByName("TypeCombo");
		typeSearchCombo = (ComboBox)getTool().getComponentContainer().openComponentByName("TypeSearchCombo");
		
		hideEmptyButton = (Button)getTool().getComponentContainer().openComponentByName("HideEmptyButton");
		
		objectViewer.sortByColumn("Name");
		
		// Sized one larger so that slot numbers 1 to PRICE_FIELDS index the array directly;
		// element 0 stays null.
		arrowStatic = new Static[PRICE_FIELDS + 1];
		for (int i = 1; i <= PRICE_FIELDS; i++) {
			arrowStatic[i] =
				(Static)getTool().getComponentContainer().openComponentByName("Arrow" + i + "Static");
		}
		
		uiInitialized = true;
	}
	
	public void onClick(String componentName) {
		if (componentName.equals("SetClientPricesButton")) {
			ComponentContainer c = getTool().getComponentContainer();
			// The balance is a percentage, and cancelling the dialog returns null, which leaves
			// every rate unchanged.
			String input = Application.inputBox("Enter balance [%].","Balance","0");
			if (input == null) return;
			double balance = Double.parseDouble(input);
			for (int i = 1; i <= PRICE_FIELDS; i++) {
				String f = ((TextComponent)c.openComponentByName("FITRate" + i + "Edit")).getText();
				if (f != null && !f.equals("")) {
					// Commas become dots before parsing, so "12,5" reads as 12.5; the FIT rate is
					// then scaled by 1 + balance/100, so a FIT rate of 80 with a balance of 25
					// writes a client rate of "100.0".
					double price = Double.parseDouble(f.replace(',','.'));
					price *= (1 + balance/100);
					((TextComponent)c.openComponentByName("ClientRate" + i + "Edit")).setText(String.valueOf(price));
				}
			}
			return;
		}
		// Passes every slot's PeriodTo date through Datum.decrease(0,0,1) and writes the result
		// back as text.
		if (componentName.equals("DecreaseToDateButton")) {
			ComponentContainer c = getTool().getComponentContainer();
			for (int i = 1; i <= PRICE_FIELDS; i++) {
				TextComponent t = (TextComponent)c.openComponentByName("PeriodTo" + i + "Date");
				Datum d = new Datum(t.getText());
				d.decrease(0,0,1);
				t.setText(d.toString());
			}
			return;
		}
		if (componentName.equals("HideEmptyButton")) {
			ComponentContainer c = getTool().getComponentContainer();
			for (int i = 1; i <= PRICE_FIELDS; i++) {
				// Acts as a toggle: while rows are shown, only slots whose GroupRate edit is empty
				// have their eight components hidden, and while rows are hidden, every slot is
				// made visible again.
				if (hiddenEmptyFields ||  ((Edit)c.openComponentByName("GroupRate" + i + "Edit")).getText().equals("")) {
					c.openComponentByName("Season" + i + "Combo").setVisible(hiddenEmptyFields);
					c.openComponentByName("Room" + i + "Combo").setVisible(hiddenEmptyFields);
					c.openComponentByName("PeriodFrom" + i + "Date").setVisible(hiddenEmptyFields);
					c.openComponentByName("PeriodTo" + i + "Date").setVisible(hiddenEmptyFields);
					c.openComponentByName("GroupRate" + i + "Edit").setVisible(hiddenEmptyFields);
					c.openComponentByName("FITRate" + i + "Edit").setVisible(hiddenEmptyFields);
					c.openComponentByName("RackRate" + i + "Edit").setVisible(hiddenEmptyFields);
					c.openComponentByName("ClientRate" + i + "Edit").setVisible(hiddenEmptyFields);
				}
			}
			// The label is chosen from the old flag before the flag flips, so after hiding, the
			// button offers "Show all rows".
			hideEmptyButton.setLabel(!hiddenEmptyFields ? "Show all rows" : "Hide empty rows");
			hiddenEmptyFields = !hiddenEmptyFields;
		}
		if (componentName.equals("Search2Button")) {
			String name = nameSearchEdit.getText().toLowerCase();
			String type = typeSearchCombo.getText();
			String town = townSearchEdit.getText().toLowerCase();
			String address = addressSearchEdit.getText().toLowerCase();
			
			// The bounds default to 0 and Double.MAX_VALUE and keep these values when reading the
			// edit throws NumberFormatException.
			double minPrice = 0;
			double maxPrice = Double.MAX_VALUE;
			try {
				minPrice = minPriceSearchEdit.getTextAsDouble();
			} catch (NumberFormatException e) {}
			try {
				maxPrice = maxPriceSearchEdit.getTextAsDouble();
			} catch (NumberFormatException e) {}
			
			Transaction transaction = objectRecordSet.openTransaction(true);
			TableConstraints tc = new TableConstraints();
			try {
				// The IDs of matching records are gathered into one specified-IDs constraint,
				// which the viewer applies afterwards.
				TableConstraintSpecifiedIDs specs = new TableConstraintSpecifiedIDs();
				tc.add(specs);
				RecordEnum recordEnum = objectRecordSet.openRecordEnum();
				while (recordEnum.hasMore()) {
					Record record = recordEnum.openNext();
					Hotel hotel = new Hotel(record);
					Iterator iter =
						hotel.getPeriodClientPrices(periodFromSearchDate.getText()).iterator();
					// A record passes the price test if any client price valid on the from-date
					// lies within the bounds, both ends included: with bounds 50 to 80 and prices
					// {40.0, 70.0} it passes, and a record with no valid price on that date never
					// passes.
					boolean ok = false;
					while (iter.hasNext()) {
						double p = ((Double)iter.next()).doubleValue();
						if (p >= minPrice && p <= maxPrice) {
							ok = true;
						}
					}
					if (!ok) continue;
					// Substring match, field and search text both lower-cased.
					String fieldValue = record.openFieldAsString("Name").toLowerCase();
					if (!name.equals("")) {
						if (fieldValue.indexOf(name) == -1) continue;
					}
					fieldValue = record.openFieldAsString("Town").toLowerCase();
					if (!town.equals("")) {
						if (fieldValue.indexOf(town) == -1) continue;
					}
					fieldValue = record.openFieldAsString("Address").toLowerCase();
					if (!address.equals("")) {
						if (fieldValue.indexOf(address) == -1) continue;
					}
					fieldValue = record.openFieldAsString("Type");
					// A null type or the choice "all" skips this test; otherwise the match is
					// exact and case-sensitive.
					if (type != null) {
						if (!type.equals("all")) {
							if (!fieldValue.equals(type)) continue;
						}
					}
					specs.add(record.getRecordID());
				}
				// Read passes open the transaction with true and finish with endRead, while
				// writing paths below open with false and finish with commit, aborting on any
				// exception.
				transaction.endRead();
			} catch (Exception e) {
				transaction.abort();
				e.printStackTrace();
			}
			// This runs even after an exception, in which case the viewer shows only the IDs
			// collected before the failure.
			objectViewer.setConstraints(tc);
			getTool().setLayout("ObjectsLayout");
		}
		if (componentName.equals("NoSearchButton")) {
			objectViewer.setConstraints(null);
			getTool().setLayout("ObjectsLayout");
		}
		if (componentName.equals("AddObjectButton")) {
			// The returned layout is kept for SaveObjectButton, and clearing editingObject makes
			// the next save add a new record.
			openedLayout = getTool().setLayout("ObjectLayout", true);
			for (int i = 1; i <= PRICE_FIELDS; i++) {
				arrowStatic[i].setText("");
			}
			editingObject = null;
		}
		if (componentName.equals("EditObjectButton")) {
			Double id = objectViewer.getIDOfFocusRow();
			// An ID of -1 means the viewer has no focused row, so nothing opens.
			if (id.doubleValue() == -1) return;
			Transaction transaction = objectRecordSet.openTransaction(true);
			try {
				Record record = objectRecordSet.openRecord(id);
				// editingObject is set before the layout opens, so a later save replaces this
				// record instead of adding one.
				editingObject = id;
				openedLayout = getTool().setLayout("ObjectLayout", record);
				Hotel hotel = new Hotel(record);
				transaction.endRead();
			} catch (Exception e) {
				transaction.abort();
				e.printStackTrace();
				Application.messageBox("Error reading record", "Error", Application.OK, Application.ERROR);
				getTool().setLayout("ObjectsLayout");
			}
		}
		// Counts the fields whose names start with RackRate in each record and traces the largest
		// count, so a record with RackRate1 to RackRate12 gives 12.
		if (componentName.equals("CheckPriceTablesButton")) {
			Transaction transaction = objectRecordSet.openTransaction(true);
			try {
				RecordEnum recordEnum = objectRecordSet.openRecordEnum();
				int max = 0;
				while (recordEnum.hasMore()) {
					Record rec = recordEnum.openNext();
					Iterator iter = rec.getFieldNames();
					int n = 0;
					while (iter.hasNext()) {
						String name = (String)iter.next();
						if (name.startsWith("RackRate")) n++;
					}
					if (n > max) max = n;
				}
				Misc.trace("Biggest table: " + max);
				transaction.endRead();
			} catch (Exception e) {
				transaction.abort();
				e.printStackTrace();
			}
			return;
		}
		if (componentName.equals("ImportButton")) {
			// A null file name means the dialog was cancelled, and an IOException while building
			// the record from the CSV file is swallowed, so nothing is added.
			String fileName = Application.openFileDialog("Import","/Users/user/Desktop",null,new String[] {"csv"});
			if (fileName != null) {
				try {
					Record record = ImportHelper.createRecordFromFile(fileName);
					Transaction transaction =
						objectRecordSet.openTransaction(false);
					try {
						objectRecordSet.addRecord(record);
						transaction.commit();
					} catch (Exception e) {
						transaction.abort();
						e.printStackTrace();
					}
				} catch (IOException e) {}
			}
			return;
		}
		if (componentName.equals("DeleteObjectButton")) {
			// Deletion needs a focused row and a YES answer in the confirmation box.
			Double id = objectViewer.getIDOfFocusRow();
			if (id.doubleValue() == -1) return;
			int b = Application.messageBox("Are you sure you want to delete the record?",
					"Deleting",Application.YESNO,Application.QUESTION);
			if (b != Application.YES) return;
			Transaction transaction = objectRecordSet.openTransaction(false);
			try {
				objectRecordSet.removeRecord(id);
				transaction.commit();
			} catch (Exception e) {
				transaction.abort();
				e.printStackTrace();
			}
		}
		if (componentName.equals("SaveObjectButton")) {
			Transaction transaction = objectRecordSet.openTransaction(false);
			try {
				// Every save builds a fresh record from the fields of openedLayout, the layout
				// last opened by Add or Edit.
				Record record = objectRecordSet.createRecord();
				openedLayout.updateFields(record);
				// A null editingObject adds the record as new; otherwise the record with that ID
				// is replaced.
				if (editingObject == null) {
					objectRecordSet.addRecord(record);
				} else {
					objectRecordSet.replaceRecord(editingObject,record);
				}
				transaction.commit();
				// Returns to the list only when the save committed.
				getTool().setLayout("ObjectsLayout");
			} catch (Exception e) {
				transaction.abort();
				e.printStackTrace();
				// On failure the edit layout stays open and an error box is shown.
				Application.messageBox("Error saving record", "Error", Application.OK, Application.ERROR);
			}
		}
	}
	
	public void onDoubleClick(String componentName) {
		// Double-clicking a row in ObjectViewer acts like EditObjectButton.
		if (componentName.equals("ObjectViewer")) {
			onClick("EditObjectButton");
		}
	}
}
