/*
 * Adds ten record tools to a new space through the Tool manager's list and Add button, then checks
 * each tool's forms, lists, filters, imports and rights by calling its script Dispatch with the
 * names of the parts its buttons, combos and viewers would report. The static helpers find parts
 * by name, read an engine's records into a map by one field, select a viewer row by record ID and
 * import records of a second member; AccomTest uses the same helpers. Several tests log on again
 * and store the new space, so tools are opened anew afterwards and the checks read what was kept
 * in the data folder. Tests that change the role do so in a try block whose finally sets Manager
 * again for the tests after them.
 */
package com.zenletia.jam.glue;

import static com.zenletia.jpeer.TestTransceiver.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenletia.jpeer.Button;
import com.zenletia.jpeer.ComboBox;
import com.zenletia.jpeer.DataViewer;
import com.zenletia.jpeer.Dialogs;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.DoubleEnum;
import com.zenletia.jpeer.Edit;
import com.zenletia.jpeer.ListBox;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Static;
import com.zenletia.jpeer.Telespace;
import com.zenletia.jpeer.TestTransceiver;
import com.zenletia.jpeer.Tool;
import com.zenletia.jpeer.Transaction;
import com.zenletia.jpeer.UIEdit;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.ixnorix.Datum;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The record tools (data/Notepad.jtp ... data/Forum.jtp and their glue) added to a space through
 * the Tool manager, driven as their buttons, lists and menus drive them, and read again after a
 * new log-on to the same data folder.
 */
public class RecordToolsTest {
	/**
	 * The data folder shared by every logOn of the class.
	 */
	static File dir;
	static Telespace space;
	/**
	 * Each text given to its type method answers the prompt or file chooser opened by the next
	 * click.
	 */
	static Dialogs answers;

	@BeforeClass
	public static void addToolsThroughTheToolManager() throws Exception {
		dir = TestTransceiver.newDataDir();
		// The space starts with the Tool manager only; the record tools are added below as a user
		// adds them.
		TestTransceiver.writeSpace(dir, "Records", "jpeer.ToolManager");
		space = logOn();
		answers = Dialogs.start(0);
		Tool manager = space.getToolContainer().openTool("jpeer.ToolManager");
		// The Tool manager's list of tools that can still be added to the space.
		final JList offered = (JList) ((ListBox) manager.getComponentContainer().openComponentByName("OtherToolsList"))
				.getUIComponent().getJComponent();
		String[] lists = { "Notepad", "Address book", "Calendar", "Discussion", "Glossary", "Stats", "Contacts",
				"Questions", "Users", "Forum" };
		for (int i = 0; i < lists.length; i++) {
			final String list = lists[i];
			// Selected on the event thread, as Swing requires, with shouldScroll false.
			SwingUtilities.invokeAndWait(() -> offered.setSelectedValue(list, false));
			// If the entry were not offered, the selection would not change and the test would
			// fail here instead of adding another tool.
			assertEquals(list, offered.getSelectedValue());
			// Queued before the click, as the answer to the prompt AddToolButton opens.
			answers.type(list);
			dispatch(manager).onClick("AddToolButton");
		}
		for (int i = 0; i < lists.length; i++)
			assertNotNull(lists[i], tool(TOOLS[i]));
	}

	static final String[] TOOLS = { "jam.Notepad", "jam.AddressBook", "jam.Calendar", "jam.Discussion",
			"jam.Glossary", "jam.Stats", "jam.Contacts", "jam.Questions", "jam.Users", "jam.Forum" };

	/** Logs on to dir as user 1, as the client does, and shows the space. */
	static Telespace logOn() throws Exception {
		TestTransceiver t = TestTransceiver.logOn(dir, "1", "jana", "Jana Novak", 0);
		// No UITransceiver is made and no Start space is shown, unlike AccomTest.logOn.
		t.uiUsed = true;
		Telespace s = t.getTelespace("Records");
		s.show();
		return s;
	}

	static Tool tool(String name) {
		return space.getToolContainer().openTool(name);
	}

	static Dispatch dispatch(Tool t) {
		// Tests call the tool's script handlers, such as onClick and onChange, with a part's name
		// instead of clicking its Swing component.
		return t.openDelegateComponent().getScriptDispatch();
	}

	static Object part(Tool t, String name) {
		// Fails with the part's name if the tool has no part by that name.
		Object c = t.getComponentContainer().openComponentByName(name);
		assertNotNull(name, c);
		return c;
	}

	static void type(Tool t, String edit, String text) {
		((Edit) part(t, edit)).setText(text);
	}

	static boolean enabled(Tool t, String button) {
		// The Swing button's enabled state, which the role checks below read.
		return ((Button) part(t, button)).getUIComponent().getComponent().isEnabled();
	}

	/** Selects the shown row of the record, as a click does. */
	static void select(Tool t, String viewer, Double id) throws Exception {
		// Tries each row in turn until the viewer's focus row has the wanted record ID, and fails
		// if no row has it.
		DataViewer v = (DataViewer) part(t, viewer);
		final JTable table = (JTable) v.getUIComponent().getJComponent();
		for (int i = 0; i < table.getRowCount(); i++) {
			final int row = i;
			// Selecting on the event thread and waiting lets the focus row be read right after.
			SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(row, row));
			if (id.equals(v.getIDOfFocusRow())) return;
		}
		fail(viewer + " does not show " + id);
	}

	/** The records of an engine by the value of one field. */
	static Map records(Tool t, String engine, String key) {
		// Read in a read transaction, opened with true and closed by endRead.
		RecordSetEngine rs = (RecordSetEngine) part(t, engine);
		Map m = new HashMap();
		Transaction tr = rs.openTransaction(true);
		for (RecordEnum re = rs.openRecordEnum(); re.hasMore();) {
			Record r = re.openNext();
			// A record with the same key as an earlier one replaces it in the map, so the key
			// field should be unique among the records.
			m.put(r.openFieldAsString(key), r);
		}
		tr.endRead();
		return m;
	}

	static Double id(Tool t, String engine, String key, String value) {
		Record r = (Record) records(t, engine, key).get(value);
		// Fails naming the value when no record has it.
		assertNotNull(value, r);
		return r.getRecordID();
	}

	static String text(Tool t, String edit) {
		return ((Edit) part(t, edit)).getText();
	}

	static boolean editable(Tool t, String edit) {
		// Asks the UIEdit whether it accepts input, the state the Discussion checks read.
		return ((UIEdit) ((Edit) part(t, edit)).getUIComponent()).isEnabled();
	}

	static int rows(Tool t, String viewer) {
		// Model rows, so rows left out by a filter are not counted.
		return ((DataViewer) part(t, viewer)).getTableModel().getRowCount();
	}

	static String layout(Tool t) {
		return t.getCurrentLayout().getName();
	}

	/**
	 * Used for combos whose change the glue reacts to; plain setSelectionText is used where only
	 * the value matters.
	 */
	static void choose(Tool t, String combo, String value) {
		((ComboBox) part(t, combo)).setSelectionText(value);
		dispatch(t).onChange(combo); // UIComboBox reports only every second item event
	}

	/** Records of another member (ID 2), brought in with the Tool manager's Import data. */
	static void importForeign(String toolName, String engine, String[][] records) throws Exception {
		// One Records element for the named engine inside ToolData, the format ImportXMLDataButton
		// reads.
		StringBuffer xml = new StringBuffer("<ToolData Name=\"" + toolName + "\"><Records EngineName=\"" + engine + "\">");
		for (int i = 0; i < records.length; i++) {
			// IDs 900.0, 901.0 and on, each with _Author_ 2.0, mark the records as another
			// member's.
			xml.append("<Record ID=\"" + (900 + i) + ".0\"><Field Name=\"_Author_\">2.0</Field>");
			// Each row holds name and value pairs, a field name at even index and its value after
			// it, so a row needs an even length.
			for (int j = 0; j < records[i].length; j += 2)
				xml.append("<Field Name=\"" + records[i][j] + "\">" + records[i][j + 1] + "</Field>");
			xml.append("</Record>");
		}
		// The file's path answers the chooser ImportXMLDataButton opens.
		answers.type(textFile(xml.append("</Records></ToolData>").toString()).getPath());
		dispatch(tool("jpeer.ToolManager")).onClick("ImportXMLDataButton");
	}

	static File textFile(String text) throws Exception {
		// A new temporary file on each call, written through TestTransceiver.write.
		File f = File.createTempFile("import", ".txt");
		write(f, text);
		return f;
	}

	@Test
	public void notepadDeleteCommitsAndTheEditedNoteStays() throws Exception {
		Tool t = tool("jam.Notepad");
		Dispatch g = dispatch(t);
		for (String name : new String[] { "Shopping", "Ideas", "Todo" }) {
			// NewButton asks for the note's name, queued just before it.
			answers.type(name);
			g.onClick("NewButton");
			type(t, "TextEdit", name + " text");
			g.onClick("SaveButton");
		}
		// Choosing loads the note, so the Save below stores the text for Ideas.
		choose(t, "NamesCombo", "Ideas");
		type(t, "TextEdit", "Ideas edited");
		g.onClick("SaveButton");
		choose(t, "NamesCombo", "Todo");
		assertEquals("Todo text", text(t, "TextEdit"));
		g.onClick("DeleteButton");
		ComboBox names = (ComboBox) part(t, "NamesCombo");
		assertFalse(names.contains("Todo"));
		// nothing is being edited after the Delete: a second one removes no note
		assertEquals("", text(t, "TextEdit"));
		// No note stays selected in the combo after the delete.
		assertEquals(null, names.getSelectionText());
		g.onClick("DeleteButton");
		// The second Delete shows this message; waitFor allows 5000 ms for it.
		assertTrue(answers.waitFor("No note to delete.", 5000));
		// Two records left: Shopping and Ideas.
		assertEquals(2, records(t, "TextRecordSet", "Name").size());

		// a note another member removes leaves the combo too
		assertTrue(space.getTransceiver().processDelta("<Delta SenderID=\"2.0\" ReceiverID=\"1.0\" Telespace=\"Records\" Tool=\"jam.Notepad\""
				+ " Component=\"TextRecordSet\" ChangeType=\"1\" Record=\"" + id(t, "TextRecordSet", "Name", "Shopping") + "\"><Temp/></Delta>"));
		assertFalse(names.contains("Shopping"));

		// A new log-on, so the checks below read what was stored.
		space = logOn();
		t = tool("jam.Notepad");
		Map notes = records(t, "TextRecordSet", "Name");
		assertFalse(notes.containsKey("Shopping"));
		assertFalse(notes.containsKey("Todo"));
		assertEquals("Ideas edited", ((Record) notes.get("Ideas")).openFieldAsString("Text"));
		choose(t, "NamesCombo", "Ideas");
		// Choosing the note loads its stored text into the edit.
		assertEquals("Ideas edited", text(t, "TextEdit"));
	}

	/** Per form tool: tool, engine, viewer, Add, Edit, Save, Delete, Cancel, the key edit, its field, the list layout. */
	static final String[][] FORMS = {
			{ "jam.Contacts", "RecordSet", "Table", "AddButton", "EditButton", "SaveButton", "DeleteButton", "CancelButton", "NameEdit", "Name", "Layout" },
			{ "jam.Questions", "RecordSet", "Table", "AddButton", "EditButton", "SaveButton", "DeleteButton", "CancelButton", "NameEdit", "Name", "Layout" },
			{ "jam.Users", "RecordSet", "Table", "AddButton", "EditButton", "SaveButton", "DeleteButton", "CancelButton", "NameEdit", "Name", "Layout" },
			{ "jam.Forum", "RecordSet", "Table", "AddButton", "EditButton", "SaveButton", "DeleteButton", "CancelButton", "NameEdit", "Name", "Layout" },
			{ "jam.AddressBook", "PersonRecordSet", "PersonViewer", "AddPersonButton", "EditPersonButton", "SavePersonButton", "DeletePersonButton", "CancelPersonButton", "PersonNameEdit", "Name", "PeopleLayout" },
			{ "jam.Calendar", "EventRecordSet", "EventViewer", "AddEventButton", "EditEventButton", "SaveEventButton", "DeleteEventButton", "CancelEventButton", "EventTitleEdit", "Title", "EventsLayout" } };

	@Test
	public void formToolsAddEditDeleteAndANewLogOnFindsTheEditedRecord() throws Exception {
		// For each tool: two records are added, Anna is edited, Boris is opened and cancelled,
		// then Boris, still selected, is deleted.
		for (String[] f : FORMS) {
			Tool t = tool(f[0]);
			Dispatch g = dispatch(t);
			String list = f[10];
			for (String v : new String[] { "Anna", "Boris" }) {
				g.onClick(f[3]);
				type(t, f[8], v);
				g.onClick(f[5]);
			}
			assertEquals(f[0], list, layout(t));
			// The count with both records, so the check after Delete proves exactly one row went.
			int rows = rows(t, f[2]);
			select(t, f[2], id(t, f[1], f[9], "Anna"));
			// Edit loads the selected record into the form.
			g.onClick(f[4]);
			assertEquals(f[0], "Anna", text(t, f[8]));
			type(t, f[8], "Anna edited");
			g.onClick(f[5]);
			select(t, f[2], id(t, f[1], f[9], "Boris"));
			g.onClick(f[4]);
			// Edit leaves the list layout, whatever the form layout is named.
			assertFalse(f[0], list.equals(layout(t)));
			g.onClick(f[7]);
			assertEquals(f[0], list, layout(t));
			g.onClick(f[6]);
			assertEquals(f[0], rows - 1, rows(t, f[2]));
		}
		// A double click and Forum's popup menu open the form as Edit does.
		for (String[] f : new String[][] { FORMS[3], FORMS[4], FORMS[5] }) {
			Tool t = tool(f[0]);
			// The key edit is emptied first, so the value read after the double click must come
			// from the record.
			type(t, f[8], "");
			select(t, f[2], id(t, f[1], f[9], "Anna edited"));
			dispatch(t).onDoubleClick(f[2]);
			assertEquals(f[0], "Anna edited", text(t, f[8]));
			dispatch(t).onClick(f[7]);
		}
		final Tool forum = tool("jam.Forum");
		type(forum, "NameEdit", "");
		select(forum, "Table", id(forum, "RecordSet", "Name", "Anna edited"));
		SwingUtilities.invokeAndWait(() -> {
			// The Forum tab is brought to the front before its table's popup is opened.
			space.getUITelespace().tabbed.setSelectedIndex(space.getUITelespace().tabbed.indexOfTab("Forum"));
			// Opens the popup at 5,5 of the table; its first item is taken from the menu path and
			// clicked, all on the event thread.
			dispatch(forum).onPopupClick("Table", (DataViewer) part(forum, "Table"), 5, 5);
			JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
			((JMenuItem) popup.getComponent(0)).doClick();
		});
		assertEquals("Anna edited", text(forum, "NameEdit"));

		space = logOn();
		for (String[] f : FORMS) {
			// After the new log-on only the edited record remains in each tool.
			Map m = records(tool(f[0]), f[1], f[9]);
			assertTrue(f[0], m.containsKey("Anna edited") && !m.containsKey("Anna") && !m.containsKey("Boris"));
		}
	}

	@Test
	public void aRecordGoneWhenItsFormOpensLeavesTheListShown() throws Exception {
		// FORMS plus Discussion and Glossary, whose part names differ: Glossary keys on Source and
		// saves with SaveObjectButton.
		String[][] forms = Arrays.copyOf(FORMS, FORMS.length + 2);
		forms[FORMS.length] = new String[] { "jam.Discussion", "MsgRecordSet", "MsgViewer", "AddMsgButton", "EditMsgButton", "SaveMsgButton", "DeleteMsgButton", "CancelMsgButton", "MsgTitleEdit", "Title", "MsgsLayout" };
		forms[FORMS.length + 1] = new String[] { "jam.Glossary", "ObjectRecordSet", "ObjectViewer", "AddButton", "EditButton", "SaveObjectButton", "DeleteButton", "CancelObjectButton", "SourceEdit", "Source", "ObjectsLayout" };
		for (String[] f : forms) {
			Tool t = tool(f[0]);
			Dispatch g = dispatch(t);
			g.onClick(f[3]);
			type(t, f[8], "Gone");
			g.onClick(f[5]);
			// The record is saved only to be removed below.
			Double gone = id(t, f[1], f[9], "Gone");
			select(t, f[2], gone);
			// removed where the list does not hear of it, so its row is still shown when Edit reads it
			RecordSetEngine rs = (RecordSetEngine) part(t, f[1]);
			Transaction tr = rs.openTransaction(false);
			rs.removeRecordCore(gone.toString());
			tr.commit();
			// Edit reads the removed record's ID from the row that is still shown.
			g.onClick(f[4]);
			// the form is not left open for a Save that would replace the record edited before
			assertEquals(f[0], f[10], layout(t));
			rs.onRecordSetChanged(rs, RecordSetEngine.Removed, new DoubleEnum(gone));
		}
		// A failed read is reported in a message with this text; waitFor allows 5000 ms for it.
		assertTrue(answers.waitFor("Error reading record", 5000));
	}

	@Test
	public void aMemberDeletesOnlyTheirOwnOfTheSelectedRows() throws Exception {
		// Stats sorts by Date, Glossary by Order: the own record comes first, so it has the focus.
		String[][] tools = { { "jam.Stats", "Date", "01.01.2000", "31.12.2099" }, { "jam.Glossary", "Order", "0", "999" } };
		try {
			// The rights of a Member are checked; the finally below sets Manager again.
			space.setRole("Member");
			for (String[] d : tools) {
				Tool t = tool(d[0]);
				RecordSetEngine rs = (RecordSetEngine) part(t, "ObjectRecordSet");
				Transaction tr = rs.openTransaction(false);
				// own gets no _Author_ here; theirs is marked as member 2's.
				Record own = rs.createRecord(), theirs = rs.createRecord();
				own.setFieldAsString(d[1], d[2]);
				theirs.setFieldAsString(d[1], d[3]);
				theirs.setFieldAsString("_Author_", "2.0");
				rs.addRecord(own);
				rs.addRecord(theirs);
				tr.commit();
				// theirs is selected first only to learn its row index.
				select(t, "ObjectViewer", theirs.getRecordID());
				final JTable table = (JTable) ((DataViewer) part(t, "ObjectViewer")).getUIComponent().getJComponent();
				final int theirRow = table.getSelectedRow();
				select(t, "ObjectViewer", own.getRecordID());
				// Adds their row to the selection while own keeps the focus row.
				SwingUtilities.invokeAndWait(() -> table.addRowSelectionInterval(theirRow, theirRow));
				assertEquals(d[0], own.getRecordID(), ((DataViewer) part(t, "ObjectViewer")).getIDOfFocusRow());
				assertTrue(d[0], enabled(t, "DeleteButton"));
				// A real click on the Swing button on the event thread, so the handler sees both
				// selected rows.
				SwingUtilities.invokeAndWait(() -> ((JButton) ((Button) part(t, "DeleteButton")).getUIComponent().getComponent()).doClick());
				// Own record deleted, the other member's kept, although both rows were selected.
				assertFalse(d[0], rs.hasRecord(own.getRecordID()));
				assertTrue(d[0], rs.hasRecord(theirs.getRecordID()));
			}
		} finally {
			space.setRole("Manager");
		}
	}

	@Test
	public void addressBookKeepsGroupsAndFiltersByStatus() throws Exception {
		Tool t = tool("jam.AddressBook");
		Dispatch g = dispatch(t);
		g.onClick("AddPersonButton");
		type(t, "PersonNameEdit", "Eva Group");
		// Each AddGroupButton asks for a group name, queued before it.
		for (String group : new String[] { "Board", "Sales", "Staff" }) {
			answers.type(group);
			g.onClick("AddGroupButton");
		}
		final JList groups = (JList) ((ListBox) part(t, "GroupsList")).getUIComponent().getJComponent();
		// Staff is selected on the event thread so RemoveGroupButton removes it.
		SwingUtilities.invokeAndWait(() -> groups.setSelectedValue("Staff", false));
		g.onClick("RemoveGroupButton");
		((ComboBox) part(t, "PersonStatusCombo")).setSelectionText("Partner");
		// Saves the person with the groups Board and Sales and the status Partner.
		g.onClick("SavePersonButton");

		select(t, "PersonViewer", id(t, "PersonRecordSet", "Name", "Eva Group"));
		g.onClick("EditPersonButton");
		// The list's text is split by ListBox.explodeList and sorted, so the order of the groups
		// does not matter.
		assertEquals("[Board, Sales]", new TreeSet(ListBox.explodeList(((ListBox) part(t, "GroupsList")).getText())).toString());
		assertEquals("Partner", ((ComboBox) part(t, "PersonStatusCombo")).getSelectionText());
		// Cancel leaves the form without changing the saved person.
		g.onClick("CancelPersonButton");

		// The row count before filtering, so selecting All can be checked to bring it back.
		int all = rows(t, "PersonViewer");
		choose(t, "PersonFilterCombo", "Partner");
		// Only Eva Group has the status Partner.
		assertEquals(1, rows(t, "PersonViewer"));
		choose(t, "PersonFilterCombo", "All");
		assertEquals(all, rows(t, "PersonViewer"));
	}

	@Test
	public void calendarMovesPastRepeatingEventsOnByOnePeriodAndFilters() throws Exception {
		Tool t = tool("jam.Calendar");
		Dispatch g = dispatch(t);
		Datum past = new Datum();
		// Three days before today, so every event is in the past.
		past.decrease(0, 0, 3);
		for (String period : new String[] { "Unique", "Daily", "Weekly" }) {
			g.onClick("AddEventButton");
			type(t, "EventTitleEdit", period + " event");
			type(t, "EventDateEdit", past.toString());
			((ComboBox) part(t, "EventPeriodCombo")).setSelectionText(period);
			g.onClick("SaveEventButton");
		}
		choose(t, "FilterPeriodCombo", "Daily");
		// Only the Daily event matches the Daily filter.
		assertEquals(1, rows(t, "EventViewer"));
		choose(t, "FilterPeriodCombo", "Any periodicity");

		// A new log-on, so the dates below are read as stored.
		space = logOn();
		Map events = records(tool("jam.Calendar"), "EventRecordSet", "Title");
		// A unique event keeps its date.
		assertEquals(past.toString(), ((Record) events.get("Unique event")).openFieldAsString("Date"));
		// The daily one moved one day: three days ago plus 1 is two days ago.
		assertEquals(((Datum) past.clone()).increase(0, 0, 1).toString(), ((Record) events.get("Daily event")).openFieldAsString("Date"));
		// The weekly one moved seven days: three days ago plus 7 is four days ahead.
		assertEquals(((Datum) past.clone()).increase(0, 0, 7).toString(), ((Record) events.get("Weekly event")).openFieldAsString("Date"));
	}

	@Test
	public void discussionShowsTopicsThenTheThreadOfADoubleClickedTopic() throws Exception {
		Tool t = tool("jam.Discussion");
		Dispatch g = dispatch(t);
		for (String title : new String[] { "Lunch", "Trip" }) {
			g.onClick("AddMsgButton");
			// A new topic's title can be typed.
			assertTrue(editable(t, "MsgTitleEdit"));
			type(t, "MsgTitleEdit", title);
			type(t, "MsgDescEdit", "Where?");
			g.onClick("SaveMsgButton");
		}
		Double lunch = id(t, "MsgRecordSet", "Title", "Lunch");
		select(t, "MsgViewer", lunch);
		// A response takes the selected topic's title and cannot change it.
		g.onClick("AddResponseButton");
		assertEquals("Lunch", text(t, "MsgTitleEdit"));
		assertFalse(editable(t, "MsgTitleEdit"));
		type(t, "MsgDescEdit", "Canteen");
		g.onClick("SaveMsgButton");
		// Still two rows: the response is not listed among the topics.
		assertEquals(2, rows(t, "MsgViewer"));

		select(t, "MsgViewer", lunch);
		// A double click on a topic shows its thread, the topic and its one response, two rows.
		g.onDoubleClick("MsgViewer");
		assertEquals(2, rows(t, "MsgViewer"));
		// In the thread, a double click on a response edits it; its title is the thread's.
		select(t, "MsgViewer", id(t, "MsgRecordSet", "Desc", "Canteen"));
		g.onDoubleClick("MsgViewer");
		assertEquals("MsgLayout", layout(t));
		assertFalse(editable(t, "MsgTitleEdit"));
		type(t, "MsgDescEdit", "Canteen at noon");
		g.onClick("SaveMsgButton");
		// A topic's title names its thread, so it is not edited either.
		select(t, "MsgViewer", lunch);
		g.onClick("EditMsgButton");
		// A topic's title cannot be edited either.
		assertFalse(editable(t, "MsgTitleEdit"));
		type(t, "MsgDescEdit", "Where to eat?");
		g.onClick("SaveMsgButton");
		assertEquals(2, rows(t, "MsgViewer"));
		Record response = (Record) records(t, "MsgRecordSet", "Desc").get("Canteen at noon");
		// Parent holds the record ID of the topic the response answers.
		assertEquals(lunch, response.openFieldAsDouble("Parent"));
		// A double click on the topic in its thread goes back to the topics.
		select(t, "MsgViewer", lunch);
		g.onDoubleClick("MsgViewer");
		// Back in the topics list, Lunch and Trip are shown.
		assertEquals(2, rows(t, "MsgViewer"));

		select(t, "MsgViewer", id(t, "MsgRecordSet", "Title", "Trip"));
		g.onClick("DeleteMsgButton");
		// Deleting Trip leaves Lunch as the one topic.
		assertEquals(1, rows(t, "MsgViewer"));
	}

	@Test
	public void glossaryImportsSegmentsForwardStepsAndSearchFilters() throws Exception {
		Tool t = tool("jam.Glossary");
		Dispatch g = dispatch(t);
		// Two lines become two segments; each Source keeps its newline, as the lookups below show.
		answers.type(textFile("Erster Absatz\nZweiter Absatz\n").getPath());
		g.onMenuItem("Menu", "ImportFile");
		Map segs = records(t, "ObjectRecordSet", "Source");
		// The keys are part of the failure message, so a wrong split can be seen.
		assertEquals(segs.keySet().toString(), 2, segs.size());

		g.onClick("AddButton");
		type(t, "SourceEdit", "Dritter");
		g.onClick("SaveObjectButton");
		// A segment added by hand gets the next Order, 3.
		assertEquals("3", ((Record) records(t, "ObjectRecordSet", "Source").get("Dritter")).openFieldAsString("Order"));

		select(t, "ObjectViewer", id(t, "ObjectRecordSet", "Source", "Erster Absatz\n"));
		// A double click opens the first segment in its form.
		g.onDoubleClick("ObjectViewer");
		type(t, "TargetEdit", "First paragraph");
		// Forward saves the target and opens the segment with the next Order.
		g.onClick("ForwardButton");
		assertEquals("2", ((Static) part(t, "OrderValueStatic")).getText());
		assertEquals("Zweiter Absatz\n", text(t, "SourceEdit"));
		type(t, "TargetEdit", "Second paragraph");
		g.onClick("ForwardButton");
		// The segment with Order 3, added by hand above.
		assertEquals("Dritter", text(t, "SourceEdit"));
		g.onClick("CancelObjectButton");
		assertEquals("ObjectsLayout", layout(t));
		// The target of the first segment was stored by Forward; Cancel only left the form.
		assertEquals("First paragraph",
				((Record) records(t, "ObjectRecordSet", "Source").get("Erster Absatz\n")).openFieldAsString("Target"));

		// Only the second segment's target, Second paragraph, contains this text, so the search
		// also looks at targets and ignores case.
		type(t, "SearchEdit", "second");
		g.onReturn("SearchEdit");
		assertEquals(1, rows(t, "ObjectViewer"));
		type(t, "SearchEdit", "");
		g.onReturn("SearchEdit");
		// An empty search shows all three segments again.
		assertEquals(3, rows(t, "ObjectViewer"));
	}

	@Test
	public void statsListsImportedVisitsBySiteAndDeletesSelected() throws Exception {
		// Three visits by member 2, two of them on a.example.
		importForeign("jam.Stats", "ObjectRecordSet", new String[][] { { "Site", "a.example", "Date", "1.2.2024", "Time", "10:00" },
				{ "Site", "a.example", "Date", "2.2.2024", "Time", "11:00" }, { "Site", "b.example", "Date", "3.2.2024", "Time", "12:00" } });
		// The tool is read after a new log-on.
		space = logOn();
		Tool t = tool("jam.Stats");
		// The site filter offers the sites found in the records.
		assertTrue(((ComboBox) part(t, "FilterSiteCombo")).contains("b.example"));
		choose(t, "FilterSiteCombo", "a.example");
		assertEquals(2, rows(t, "ObjectViewer"));
		// The dates are unique here, so the records keyed by Date find the one to delete.
		select(t, "ObjectViewer", id(t, "ObjectRecordSet", "Date", "2.2.2024"));
		dispatch(t).onClick("DeleteButton");
		assertEquals(1, rows(t, "ObjectViewer"));
		choose(t, "FilterSiteCombo", "- All sites -");
		// All sites again: two rows, since one of the three was deleted.
		assertEquals(2, rows(t, "ObjectViewer"));
	}

	@Test
	public void readerCannotEditAndMemberEditsOnlyOwnRecords() throws Exception {
		// Records of member 2, for the Member checks below.
		importForeign("jam.Calendar", "EventRecordSet", new String[][] { { "Title", "Their event", "Date", "1.1.2030", "Period", "Unique" } });
		importForeign("jam.Notepad", "TextRecordSet", new String[][] { { "Name", "Their note", "Text", "theirs" } });
		Tool calendar = tool("jam.Calendar"), notepad = tool("jam.Notepad");
		// Records of the user, who may edit them as a Member.
		dispatch(calendar).onClick("AddEventButton");
		type(calendar, "EventTitleEdit", "My event");
		dispatch(calendar).onClick("SaveEventButton");
		answers.type("My note");
		dispatch(notepad).onClick("NewButton");
		dispatch(notepad).onClick("SaveButton");
		// Per tool, the buttons a Reader may not use; Stats has only Delete.
		String[][] buttons = { { "jam.Notepad", "NewButton", "SaveButton", "DeleteButton" },
				{ "jam.AddressBook", "AddPersonButton", "SavePersonButton", "DeletePersonButton" },
				{ "jam.Calendar", "AddEventButton", "SaveEventButton", "DeleteEventButton" },
				{ "jam.Discussion", "AddMsgButton", "AddResponseButton", "SaveMsgButton", "DeleteMsgButton" },
				{ "jam.Glossary", "AddButton", "SaveObjectButton", "DeleteButton" }, { "jam.Stats", "DeleteButton" } };
		try {
			// The finally below sets Manager again whatever fails.
			space.setRole("Reader");
			for (String[] b : buttons)
				for (int i = 1; i < b.length; i++)
					assertFalse(b[0] + " " + b[i], enabled(tool(b[0]), b[i]));
			// Even with the form opened, Save stays disabled for a Reader.
			dispatch(calendar).onClick("AddEventButton");
			assertFalse(enabled(calendar, "SaveEventButton"));
			dispatch(calendar).onClick("CancelEventButton");

			space.setRole("Member");
			select(calendar, "EventViewer", id(calendar, "EventRecordSet", "Title", "Their event"));
			// onChange is called by hand after select, so the buttons are set for the new row.
			dispatch(calendar).onChange("EventViewer");
			assertFalse(enabled(calendar, "DeleteEventButton"));
			// A Member can open another member's record but cannot save it.
			dispatch(calendar).onClick("EditEventButton");
			assertFalse(enabled(calendar, "SaveEventButton"));
			dispatch(calendar).onClick("CancelEventButton");
			select(calendar, "EventViewer", id(calendar, "EventRecordSet", "Title", "My event"));
			dispatch(calendar).onChange("EventViewer");
			// The user's own event can be deleted.
			assertTrue(enabled(calendar, "DeleteEventButton"));

			choose(notepad, "NamesCombo", "Their note");
			// Choosing the other member's note disables both Save and Delete.
			assertFalse(enabled(notepad, "SaveButton") || enabled(notepad, "DeleteButton"));
			choose(notepad, "NamesCombo", "My note");
			// The user's own note enables them again.
			assertTrue(enabled(notepad, "SaveButton") && enabled(notepad, "DeleteButton"));
		} finally {
			space.setRole("Manager");
		}
	}
}
