/*
 * Drives the accommodation, orders and invoices tools by their Swing buttons and by setting their
 * edits, reusing RecordToolsTest's helpers to find parts by name, type, choose, select rows and
 * read an engine's records. Each test opens its tools from the shared space, then reads back the
 * form's edits, the rows the ObjectViewer shows or the records of the ObjectRecordSet engine. The
 * class setup must run first, because the order and hotel searches rely on the Grand Hotel and the
 * client it saves. All tests share one data folder, so several of them press NoSearchButton to
 * leave the hotel list unfiltered for the tests after them.
 */
package com.zenletia.jam.glue;

import static com.zenletia.jam.glue.RecordToolsTest.choose;
import static com.zenletia.jam.glue.RecordToolsTest.id;
import static com.zenletia.jam.glue.RecordToolsTest.part;
import static com.zenletia.jam.glue.RecordToolsTest.records;
import static com.zenletia.jam.glue.RecordToolsTest.select;
import static com.zenletia.jam.glue.RecordToolsTest.text;
import static com.zenletia.jam.glue.RecordToolsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenletia.jpeer.Button;
import com.zenletia.jpeer.ComboBox;
import com.zenletia.jpeer.Component;
import com.zenletia.jpeer.DataViewer;
import com.zenletia.jpeer.Dialogs;
import com.zenletia.jpeer.DoubleEnum;
import com.zenletia.jpeer.Edit;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Telespace;
import com.zenletia.jpeer.TestTransceiver;
import com.zenletia.jpeer.TextComponent;
import com.zenletia.jpeer.Tool;
import com.zenletia.jpeer.Transaction;
import com.zenletia.jpeer.UITransceiver;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.ixnorix.Datum;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The accommodation tools (data/Accom.jtp, AccomOrders.jtp, AccomInvoices.jtp) in one space with
 * the Address book (and the Tool manager, which gives the creator the role Manager), logged on
 * behind the login check with the Start space shown as the client shows it, so that its timer runs
 * the calls the glue schedules. A hotel with a rate valid all this year and a client are saved
 * through the forms; the orders tool lists them after the next log-on.
 */
public class AccomTest {
	/**
	 * The data folder that every logOn reads, written once by the setup.
	 */
	static File dir;
	static Telespace space;
	/**
	 * Started with JOptionPane.YES_OPTION; tests call its type method before a press that asks for
	 * a file name or a number.
	 */
	static Dialogs dialogs;
	/**
	 * Taken from today's date, so a rate period from 1.1. to 31.12. of this year always contains
	 * the day the tests run.
	 */
	static final int YEAR = new Datum().getYear();

	@BeforeClass
	public static void saveAHotelAndAClient() throws Exception {
		dir = TestTransceiver.newDataDir();
		TestTransceiver.writeSpace(dir, "Travel", "jam.Accom", "jam.AccomOrders", "jam.AccomInvoices", "jam.AddressBook",
				"jpeer.ToolManager");
		space = logOn();
		dialogs = Dialogs.start(JOptionPane.YES_OPTION);
		Tool hotels = tool("jam.Accom");
		press(hotels, "AddObjectButton");
		type(hotels, "NameEdit", "Grand Hotel");
		type(hotels, "TownEdit", "Praha");
		type(hotels, "AddressEdit", "Vaclavske namesti 1");
		((ComboBox) part(hotels, "TypeCombo")).setText("Hotel");
		// The rate period spans the whole current year, so searches that look at today's rate find
		// this hotel.
		date(hotels, "PeriodFrom1Date", new Datum(1, 1, YEAR).toString());
		date(hotels, "PeriodTo1Date", new Datum(31, 12, YEAR).toString());
		type(hotels, "GroupRate1Edit", "70");
		// Written with a decimal comma; the client price test later reads this 80,0 as 80.
		type(hotels, "FITRate1Edit", "80,0");
		type(hotels, "ClientRate1Edit", "100");
		press(hotels, "SaveObjectButton");
		// Saving the hotel brings the tool back to its list layout.
		assertEquals("ObjectsLayout", hotels.getCurrentLayout().getName());

		Tool people = tool("jam.AddressBook");
		press(people, "AddPersonButton");
		type(people, "PersonNameEdit", "Eva Klientova");
		type(people, "PersonEmailEdit", "eva@example.org");
		press(people, "SavePersonButton");
		// A second log-on, which gives the space field a new Telespace, so every tool opened after
		// this comes from it.
		space = logOn();
	}

	/** Logs on to dir as user 1 as UITransceiver.logonContinue does, and opens the space "Travel". */
	static Telespace logOn() throws Exception {
		// Each call makes a new transceiver and space; callers must store the result in space for
		// tool() to use it.
		TestTransceiver t = TestTransceiver.logOn(dir, "1", "jana", "Jana Novak", 0);
		t.uiUsed = true;
		UITransceiver uit = new UITransceiver(t, true);
		t.setUITransceiver(uit);
		uit.getStartTelespace().show();
		// The Start space is shown before Travel, as the class comment requires for the glue's
		// timer.
		Telespace s = t.getTelespace("Travel");
		s.show();
		return s;
	}

	/** Sets a date control's text, as its chooser's Submit does. */
	static void date(Tool t, String name, String text) {
		((TextComponent) part(t, name)).setText(text);
	}

	static Tool tool(String name) {
		// Reads the space field as it is now, so after a new logOn this opens the tool of the new
		// space.
		return space.getToolContainer().openTool(name);
	}

	/**
	 * doClick on the Swing button runs the button's listeners, so the glue reacts as to a real
	 * click.
	 */
	static void press(Tool t, String button) {
		((JButton) ((Button) part(t, button)).getUIComponent().getComponent()).doClick();
	}

	/** The names in the first column the viewer shows. */
	static Set shown(Tool t) {
		// Reads the viewer's table model, so only rows left by the current filter are counted.
		TableModel m = ((DataViewer) part(t, "ObjectViewer")).getTableModel();
		// A TreeSet sorts and drops duplicate names, which lets the tests compare the set's text,
		// such as [Eva Klientova].
		Set names = new TreeSet();
		for (int i = 0; i < m.getRowCount(); i++)
			names.add(m.getValueAt(i, 0));
		return names;
	}

	@Test
	public void ordersOfferSavedHotelsAndClientsCountNightsAndAreFoundByClient() throws Exception {
		Tool orders = tool("jam.AccomOrders");
		// The hotel saved in the setup is offered even before a new order is started.
		assertTrue(((ComboBox) part(orders, "HotelNameCombo")).contains("Grand Hotel"));
		press(orders, "AddObjectButton");
		// choose calls the combo's change handler, which is what fills the hotel and client fields
		// checked below.
		choose(orders, "HotelNameCombo", "Grand Hotel");
		choose(orders, "ClientNameCombo", "Eva Klientova");
		// Choosing the hotel and the client copies the hotel's address and the client's email from
		// their saved records.
		assertEquals("Vaclavske namesti 1", text(orders, "HotelAddressEdit"));
		assertEquals("eva@example.org", text(orders, "ClientEmailEdit"));
		Datum arrival = new Datum();
		date(orders, "ArrivalDate", arrival.toString());
		// increase works on a clone, so arrival keeps its value; departure is three days after it.
		date(orders, "DepartureDate", ((Datum) arrival.clone()).increase(0, 0, 3).toString());
		// The glue sets the night count from the two dates: departure minus arrival, 3 days, gives
		// 3.
		assertEquals("3", text(orders, "NumberOfNightsEdit"));
		press(orders, "SaveObjectButton");
		// The order is looked up in the engine by its ClientName field, not through the viewer.
		Record order = (Record) records(orders, "ObjectRecordSet", "ClientName").get("Eva Klientova");
		// Both the hotel name and the night count were stored with the order.
		assertEquals("Grand Hotel 3", order.openFieldAsString("HotelName") + " " + order.openFieldAsString("Nights"));

		type(orders, "NameSearchEdit", "Petr");
		press(orders, "Search2Button");
		// No order has a client named Petr, so the filtered list is empty.
		assertTrue(shown(orders).isEmpty());
		press(orders, "NoSearchButton");
		// NoSearchButton clears the filter and the one saved order shows again.
		assertEquals("[Eva Klientova]", shown(orders).toString());
	}

	@Test
	public void searchForHotelsFromAnOrderHidesHotelsAboveTheMaximumClientPrice() throws Exception {
		Tool orders = tool("jam.AccomOrders"), hotels = tool("jam.Accom");
		press(orders, "AddObjectButton");
		date(orders, "ArrivalDate", new Datum().toString());
		// 90 is below the hotel's client rate of 100, so a search limited to it must leave the
		// hotel out.
		type(orders, "PricePerPersonPerNightEdit", "90");
		// The button switches the hotel tool to its search layout and carries the order's price
		// over as the maximum.
		press(orders, "SearchForHotelsButton");
		assertEquals("SearchLayout", hotels.getCurrentLayout().getName());
		assertEquals("90", text(hotels, "MaxPriceSearchEdit"));
		press(hotels, "Search2Button");
		assertFalse(shown(hotels).contains("Grand Hotel"));

		// With a maximum of 150, above the rate of 100, the hotel shows again.
		type(hotels, "MaxPriceSearchEdit", "150");
		press(hotels, "Search2Button");
		assertTrue(shown(hotels).contains("Grand Hotel"));
		// Name, town and address match in any case; each filter alone hides the hotel.
		type(hotels, "NameSearchEdit", "GRAND");
		// Namesti matches the saved address Vaclavske namesti 1 although its case differs.
		type(hotels, "AddressSearchEdit", "Namesti");
		press(hotels, "Search2Button");
		assertEquals("[Grand Hotel]", shown(hotels).toString());
		// Brno does not match the hotel's town Praha.
		type(hotels, "TownSearchEdit", "Brno");
		press(hotels, "Search2Button");
		assertTrue(shown(hotels).isEmpty());
		type(hotels, "TownSearchEdit", "");
		// A minimum price of 101 is above the hotel's rate of 100.
		type(hotels, "MinPriceSearchEdit", "101");
		press(hotels, "Search2Button");
		assertTrue(shown(hotels).isEmpty());
		// Every search field is emptied before NoSearchButton, so later tests start from an
		// unfiltered list.
		type(hotels, "MinPriceSearchEdit", "");
		type(hotels, "NameSearchEdit", "");
		type(hotels, "AddressSearchEdit", "");
		press(hotels, "NoSearchButton");
		assertTrue(shown(hotels).contains("Grand Hotel"));
	}

	@Test
	public void aTwoLineCsvImportsOneHotelWhichDeleteRemovesAgain() throws Exception {
		Tool hotels = tool("jam.Accom");
		// Counted first, because other tests of the class may already have added hotels.
		int before = records(hotels, "ObjectRecordSet", "Name").size();
		// A file holding only a header line: importing it must add no hotel.
		dialogs.type(RecordToolsTest.textFile("Name").getPath());
		press(hotels, "ImportButton");
		assertEquals(before, records(hotels, "ObjectRecordSet", "Name").size());

		// Doubled quotes inside a quoted field stand for one quote and the quoted comma stays in
		// the address; the period is given without a year.
		dialogs.type(RecordToolsTest.textFile("Name,Town,Address,Type,ClientRate1,PeriodFrom1,PeriodTo1\n"
				+ "\"Pension \"\"U Lipy\"\"\",Brno,\"Masarykova 5, Brno\",Pension,60,1.1.,31.12.\n").getPath());
		press(hotels, "ImportButton");
		Map all = records(hotels, "ObjectRecordSet", "Name");
		assertEquals(before + 1, all.size());
		// The name is stored with single quotes and the address keeps its comma.
		assertEquals("Masarykova 5, Brno", ((Record) all.get("Pension \"U Lipy\"")).openFieldAsString("Address"));
		// Its rate is valid today, so the type search finds it.
		choose(hotels, "TypeSearchCombo", "Pension");
		press(hotels, "Search2Button");
		assertEquals("[Pension \"U Lipy\"]", shown(hotels).toString());
		((ComboBox) part(hotels, "TypeSearchCombo")).setText("all");

		// Selected by record ID, because the viewer's row order is not known here.
		select(hotels, "ObjectViewer", id(hotels, "ObjectRecordSet", "Name", "Pension \"U Lipy\""));
		press(hotels, "DeleteObjectButton");
		// Delete brings the count back to what it was before the import.
		assertEquals(before, records(hotels, "ObjectRecordSet", "Name").size());
		press(hotels, "NoSearchButton");
	}

	@Test
	public void theHotelFormHidesEmptyRowsSetsClientPricesAndShortensPeriods() throws Exception {
		Tool hotels = tool("jam.Accom");
		// Clears any search left by an earlier test, so the hotel's row is shown and select can
		// find it.
		press(hotels, "NoSearchButton");
		select(hotels, "ObjectViewer", id(hotels, "ObjectRecordSet", "Name", "Grand Hotel"));
		press(hotels, "EditObjectButton");
		assertEquals("ObjectLayout", hotels.getCurrentLayout().getName());
		// The client rate typed in the setup.
		assertEquals("100", text(hotels, "ClientRate1Edit"));

		// Only row 1 has values, so hiding empty rows hides row 2 and row 50 and the button text
		// changes to Show all rows.
		press(hotels, "HideEmptyButton");
		assertTrue(visible(hotels, "Season1Combo") && visible(hotels, "ClientRate1Edit"));
		assertFalse(visible(hotels, "Season2Combo") || visible(hotels, "ClientRate50Edit"));
		assertEquals("Show all rows", ((JButton) ((Button) part(hotels, "HideEmptyButton")).getUIComponent().getComponent()).getText());
		// A second press shows every row again.
		press(hotels, "HideEmptyButton");
		assertTrue(visible(hotels, "Season2Combo") && visible(hotels, "ClientRate50Edit"));

		// FIT rate 80,0 (decimal comma) plus 25 % gives 100.0; rows without a FIT rate stay.
		type(hotels, "ClientRate2Edit", "7");
		// The percentage the prompt of SetClientPricesButton asks for.
		dialogs.type("25");
		press(hotels, "SetClientPricesButton");
		// Row 1: 80 plus 25 % is 100.0; row 2 has no FIT rate, so its 7 stays.
		assertEquals("100.0 7", text(hotels, "ClientRate1Edit") + " " + text(hotels, "ClientRate2Edit"));
		// The period end checked below moves from 31.12. to 30.12. of this year.
		press(hotels, "DecreaseToDateButton");
		assertEquals(new Datum(30, 12, YEAR).toString(), ((TextComponent) part(hotels, "PeriodTo1Date")).getText());
		press(hotels, "NoSearchButton");
	}

	@Test
	public void aHotelGoneWhenItsFormOpensLeavesTheListShown() throws Exception {
		Tool hotels = tool("jam.Accom");
		press(hotels, "NoSearchButton");
		// A hotel with only a name, saved for this test alone so no other test loses its hotel.
		press(hotels, "AddObjectButton");
		type(hotels, "NameEdit", "Hotel Gone");
		press(hotels, "SaveObjectButton");
		Double gone = id(hotels, "ObjectRecordSet", "Name", "Hotel Gone");
		select(hotels, "ObjectViewer", gone);
		// removed where the list does not hear of it, so its row is still shown when Edit reads it
		RecordSetEngine rs = (RecordSetEngine) part(hotels, "ObjectRecordSet");
		// A write transaction, committed so the record is gone from the engine before Edit reads
		// it.
		Transaction t = rs.openTransaction(false);
		rs.removeRecordCore(gone.toString());
		t.commit();
		// Edit finds no record for the selected ID, and the tool stays in its list layout instead
		// of opening an empty form.
		press(hotels, "EditObjectButton");
		assertEquals("ObjectsLayout", hotels.getCurrentLayout().getName());
		// Now tells the list of the removal, so the stale row goes and later tests do not select
		// it.
		rs.onRecordSetChanged(rs, RecordSetEngine.Removed, new DoubleEnum(gone));
	}

	/**
	 * Reads the Swing component's visibility, which HideEmptyButton changes.
	 */
	static boolean visible(Tool t, String name) {
		return ((Component) part(t, name)).getUIComponent().getComponent().isVisible();
	}

	@Test
	public void invoiceProfitAndBalanceAreComputedOnTheTimerAfterAKeyPress() throws Exception {
		Tool invoices = tool("jam.AccomInvoices");
		press(invoices, "AddObjectButton");
		type(invoices, "ClientNameEdit", "Eva Klientova");
		type(invoices, "RoomTypeEdit", "Double");
		type(invoices, "CostsEdit", "600");
		type(invoices, "DepositEdit", "250");
		// Sets 100 and types 0 as a key press, giving 1000; the key event is what makes the glue
		// schedule the computation.
		keyTyped(invoices, "InvoiceTotalValueEdit", "100", '0');
		assertEquals("1000", text(invoices, "InvoiceTotalValueEdit"));
		// Profit is 1000 minus costs 600, 400; balance is 1000 minus deposit 250, 750; both appear
		// only once the timer has run the call.
		assertTrue(waitFor(invoices, "ProfitEdit", "400") && waitFor(invoices, "BalanceEdit", "750"));
		// The field becomes 12.5, and the profit shows bad format.
		keyTyped(invoices, "CostsEdit", "12.", '5');
		assertTrue(waitFor(invoices, "ProfitEdit", "bad format"));
		// The balance does not use the costs, so it keeps 750.
		assertEquals("750", text(invoices, "BalanceEdit"));

		press(invoices, "SaveObjectButton");
		select(invoices, "ObjectViewer", id(invoices, "ObjectRecordSet", "ClientName", "Eva Klientova"));
		// Generate needs a selected record, so the saved invoice is selected first.
		press(invoices, "GenerateButton");
		// The client name and the room type, each followed by a newline.
		assertEquals("Eva Klientova\nDouble\n", text(invoices, "GenerateEdit"));
	}

	/** Puts the text in the field, then types one more character into it, as a key press does. */
	static void keyTyped(Tool t, String edit, final String text, final char c) throws Exception {
		// Only the lookup runs on the calling thread; setting the text and sending the key run on
		// the event thread.
		final JTextField field = (JTextField) ((Edit) part(t, edit)).getUIComponent().getComponent();
		// invokeAndWait returns only after the key event has been dispatched, so the caller sees
		// its effect on the text.
		SwingUtilities.invokeAndWait(() -> {
			field.setText(text);
			// The caret at the end makes the typed character append to the text.
			field.setCaretPosition(text.length());
			// redispatchEvent hands the KEY_TYPED event to the field's listeners as the keyboard
			// would, so the glue's key handler also runs.
			KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(field, new KeyEvent(field, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
		});
	}

	/** Waits (at most 5 s) for the Start tool's one-second timer to run the scheduled calls. */
	static boolean waitFor(Tool t, String edit, String value) throws Exception {
		// Checks every 100 ms, at most 50 times, about 5 s in all, and stops as soon as the value
		// is there.
		for (int i = 0; i < 50 && !value.equals(text(t, edit)); i++)
			Thread.sleep(100);
		// Returns false rather than throwing, so the caller's assert reports the failure.
		return value.equals(text(t, edit));
	}
}
