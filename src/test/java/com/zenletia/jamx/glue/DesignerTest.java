/*
 * Drives the tool designer through its glue object as its buttons and viewers would, then checks
 * the records, generated files and layouts that result. The @BeforeClass method logs on into a
 * fresh data directory, opens the designer in the space "Design" and builds one tool: the tool
 * record, a form with two fields, and a view with one column. All three tests share that static
 * state (dir, space, designer, answers), so each one starts by selecting "Orders" in ProjectViewer
 * again. Buttons are pressed by calling onClick or onDoubleClick on the glue directly. Rows are
 * selected on the Swing event thread, and results are read from the designer's record set engines,
 * from disk and from laid-out panels.
 */
package com.zenletia.jamx.glue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenletia.jpeer.ComboBox;
import com.zenletia.jpeer.DataViewer;
import com.zenletia.jpeer.Dialogs;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.Edit;
import com.zenletia.jpeer.Layout;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Telespace;
import com.zenletia.jpeer.TestTransceiver;
import com.zenletia.jpeer.TextComponent;
import com.zenletia.jpeer.Tool;
import com.zenletia.jpeer.XMLDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The tool designer (data/Designer.jtp, DesignerGlue) in a space "Design", driven as its buttons
 * and viewers drive it: a tool "Orders" with form "Order" (fields Title: text, Kind: combo box)
 * and view "All" (column Title).
 */
public class DesignerTest {
	/**
	 * Fresh data directory; the tool's file paths are set to point inside it, so Generate writes
	 * Orders.jtp and OrdersBase.java here.
	 */
	static File dir;
	static Telespace space;
	static Tool designer;
	/**
	 * Closes every dialog the designer opens and keeps its messages for waitFor; answer 0 equals
	 * JOptionPane.YES_OPTION and OK_OPTION, so the delete confirmations are accepted.
	 */
	static Dialogs answers;

	@BeforeClass
	public static void designATool() throws Exception {
		dir = TestTransceiver.newDataDir();
		TestTransceiver.writeSpace(dir, "Design", "jamx.Designer");
		TestTransceiver t = TestTransceiver.logOn(dir, "1", "jana", "Jana Novak", 0);
		t.uiUsed = true;
		space = t.getTelespace("Design");
		space.show();
		// Started before the designer opens, so no dialog from here on can block the test thread.
		answers = Dialogs.start(0);
		designer = space.getToolContainer().openTool("jamx.Designer");

		set("ToolNameEdit", "Orders");
		set("ToolClassEdit", "com.example.orders.OrdersBase");
		set("ToolFinalClassEdit", "com.example.orders.Orders");
		set("ToolFileEdit", new File(dir, "Orders.jtp").getPath());
		set("ToolClassFileEdit", new File(dir, "OrdersBase.java").getPath());
		// Saves the tool record only after all five edits hold their text; GenerateButton later
		// writes to the two file paths given here.
		click("SaveButton");

		click("NewFormButton");
		set("FormNameEdit", "Order");
		click("SaveFormButton");
		// The double click makes Order the form that the fields saved below are stored under; the
		// clone test later finds two fields by FormID.
		open("FormsViewer", "Order");
		click("NewFieldButton");
		// Default value, hide-when and all-values entries are Java expressions held as text: a
		// quoted string literal, false, and an array creation.
		fill(new String[][] { { "FieldNameEdit", "Title" }, { "FieldOrderEdit", "1" }, { "FieldLabelEdit", "Title" },
				{ "FieldTypeCombo", "text" }, { "FieldDefaultValueEdit", "\"\"" }, { "FieldHideWhenEdit", "false" } });
		click("SaveFieldButton");
		click("NewFieldButton");
		fill(new String[][] { { "FieldNameEdit", "Kind" }, { "FieldOrderEdit", "2" }, { "FieldLabelEdit", "Kind" },
				{ "FieldTypeCombo", "combo box" }, { "FieldDefaultValueEdit", "\"new\"" }, { "FieldHideWhenEdit", "false" },
				{ "FieldAllValuesEdit", "new String[] { \"new\", \"old\" }" } });
		click("SaveFieldButton");
		click("SaveFormButton");

		click("NewViewButton");
		// The view names its default form by the form's name, "Order".
		fill(new String[][] { { "ViewNameEdit", "All" }, { "ViewDefaultFormEdit", "Order" }, { "ViewShowWhenEdit", "true" } });
		click("SaveViewButton");
		open("ViewsViewer", "All");
		click("NewColumnButton");
		fill(new String[][] { { "ColumnNameEdit", "Title" }, { "ColumnOrderEdit", "1" }, { "ColumnLabelEdit", "Title" },
				{ "ColumnValueEdit", "getField(\"Title\")" } });
		click("SaveColumnButton");
		click("SaveViewButton");
	}

	@Test
	public void generateWritesATemplateThatLoadsWithTheFormsFields() throws Exception {
		select("ProjectViewer", "Orders");
		// id fails the test if no record matches, and its Double record ID is turned to text to
		// match the ToolID fields.
		String orders = id("ProjectRecordSet", "Name", "Orders").toString();
		// Two fields and one column under Orders: the extra field that the delete test saves is
		// removed again in that test.
		assertEquals(2, count("FieldsRecordSet", "ToolID", orders));
		assertEquals(1, count("ColumnsRecordSet", "ToolID", orders));
		click("GenerateButton");
		// Generation reports through a message box, which answers catches; the test waits up to 5
		// seconds for it.
		assertTrue(answers.waitFor("Files written.", 5000));

		String source = new String(Files.readAllBytes(new File(dir, "OrdersBase.java").toPath()), "UTF-8");
		// The package and class name come from ToolClassEdit, "com.example.orders.OrdersBase", and
		// the class extends Dispatch.
		assertTrue(source.startsWith("package com.example.orders;"));
		assertTrue(source.contains("public class OrdersBase extends Dispatch {"));
		assertTrue(source.contains("formFields.put(\"Order\", fields);"));
		assertTrue(source.contains("return getField(\"Title\");"));

		// The written file is read as the Transceiver reads a .jtp, and the tool made from it is
		// initialized by the Transceiver as tools of a space are.
		Reader r = new InputStreamReader(new FileInputStream(new File(dir, "Orders.jtp")), "UTF8");
		Element root = XMLDocument.createElementFromReader(r);
		r.close();
		// The checked root name is jam.ct.Orders, not the final class name entered in
		// ToolFinalClassEdit.
		assertEquals("jam.ct.Orders", root.getAttribute("Name"));
		Tool tool = new Tool("Orders", "jam.ct.Orders", space);
		tool.setInitElement((Element) root.getElementsByTagName("ToolTemplate").item(0));
		// Field components are named "FieldEdit:<form>:<field>"; a field of type text becomes an
		// Edit and a field of type combo box becomes a ComboBox.
		assertTrue(tool.getComponentContainer().openComponentByName("FieldEdit:Order:Title") instanceof Edit);
		assertTrue(tool.getComponentContainer().openComponentByName("FieldEdit:Order:Kind") instanceof ComboBox);
		// shown sizes and validates the layout's panel as a displayed tool would be; find then
		// searches its nested children by component name.
		java.awt.Container form = shown(tool, "FormLayout:Order");
		assertNotNull(find(form, "FieldEdit:Order:Title"));
		assertNotNull(find(form, "FieldEdit:Order:Kind"));
		assertNotNull(find(shown(tool, "ViewLayout:All"), "DataViewer:All"));
		assertNotNull(find(shown(tool, "MainLayout"), "FormsList"));
	}

	@Test
	public void cloneToolAndViewCopyTheirChildrenUnderTheCopy() throws Exception {
		select("ProjectViewer", "Orders");
		click("CloneToolButton");
		// Cloning the tool selected in ProjectViewer adds a tool record named with the suffix
		// "$clone".
		Double copy = id("ProjectRecordSet", "Name", "Orders$clone");
		// Forms and views are found by the copy's ToolID, so they must be new records and not the
		// original's.
		Double form = id("FormsRecordSet", "ToolID", copy.toString());
		Double view = id("ViewsRecordSet", "ToolID", copy.toString());
		assertEquals(2, count("FieldsRecordSet", "FormID", form.toString()));
		assertEquals(1, count("ColumnsRecordSet", "ViewID", view.toString()));
		// The copy's forms and views show in the viewers once it is the focused tool.
		select("ProjectViewer", "Orders$clone");
		assertEquals(1, table("FormsViewer").getRowCount());
		assertEquals(1, table("ViewsViewer").getRowCount());

		select("ViewsViewer", "All");
		click("CloneViewButton");
		Double viewCopy = id("ViewsRecordSet", "Name", "All$clone");
		// The view copy keeps the ToolID of the view it was cloned from (the tool copy's), and its
		// column is copied under the new ViewID.
		assertEquals(copy.toString(), ((RecordSetEngine) component("ViewsRecordSet")).openRecord(viewCopy).openFieldAsString("ToolID"));
		assertEquals(1, count("ColumnsRecordSet", "ViewID", viewCopy.toString()));
		// ViewsViewer now shows All and All$clone.
		assertEquals(2, table("ViewsViewer").getRowCount());
	}

	@Test
	public void deleteAsksAndRemovesTheFocusedFieldOrTheTool() throws Exception {
		select("ProjectViewer", "Orders");
		open("FormsViewer", "Order");
		click("NewFieldButton");
		// Only the name and order are filled in; the other field edits keep whatever text they
		// had.
		fill(new String[][] { { "FieldNameEdit", "Extra" }, { "FieldOrderEdit", "3" } });
		click("SaveFieldButton");
		// Three rows: Title, Kind and Extra.
		assertEquals(3, table("FieldsViewer").getRowCount());
		int before = count("FieldsRecordSet");
		// The first column shows the field's order, so "3" selects Extra.
		select("FieldsViewer", "3");
		click("DeleteFieldButton");
		assertTrue(answers.waitFor("delete the field", 5000));
		// Counts the whole record set, not just this form's fields, since the clone test may have
		// added fields for the copy.
		assertEquals(before - 1, count("FieldsRecordSet"));
		assertEquals(2, table("FieldsViewer").getRowCount());

		// NewButton starts a new tool; Scrap is saved with only a name.
		click("NewButton");
		set("ToolNameEdit", "Scrap");
		click("SaveButton");
		// Called only for its assertion that Scrap was saved.
		id("ProjectRecordSet", "Name", "Scrap");
		click("DeleteButton");
		assertTrue(answers.waitFor("delete the tool", 5000));
		assertEquals(0, count("ProjectRecordSet", "Name", "Scrap"));
		// With Scrap gone, a second delete finds no tool focused and only shows "Select a tool.".
		click("DeleteButton");
		assertTrue(answers.waitFor("Select a tool.", 5000));
	}

	static Dispatch glue() {
		// The script dispatch of the designer's delegate component; this is the object that all
		// click and double-click helpers call.
		return designer.openDelegateComponent().getScriptDispatch();
	}

	static Object component(String name) {
		return designer.getComponentContainer().openComponentByName(name);
	}

	/**
	 * Combo boxes such as FieldTypeCombo also go through this cast, and setText runs on the test
	 * thread.
	 */
	static void set(String name, String text) {
		((TextComponent) component(name)).setText(text);
	}

	static void fill(String[][] values) {
		// Each entry is a {component name, text} pair, set in array order.
		for (int i = 0; i < values.length; i++)
			set(values[i][0], values[i][1]);
	}

	static void click(String button) {
		// Calls the glue's handler directly, so the action runs to its end on this thread before
		// click returns.
		glue().onClick(button);
	}

	static JTable table(String viewer) {
		// Unwraps the DataViewer's UI component down to its JTable.
		return (JTable) ((DataViewer) component(viewer)).getUIComponent().getJComponent();
	}

	/** Focuses the viewer's row whose first column shows text, as a click on it does. */
	static void select(String viewer, final String text) throws Exception {
		final JTable table = table(viewer);
		// If several rows match, each one is selected in turn, so the last match stays selected.
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < table.getRowCount(); i++)
				if (text.equals(String.valueOf(table.getValueAt(i, 0)))) table.setRowSelectionInterval(i, i);
		});
		// Fails the test unless the selected row really shows the text.
		assertEquals(text, String.valueOf(table.getValueAt(table.getSelectedRow(), 0)));
	}

	/** A double click on the row. */
	static void open(String viewer, String text) throws Exception {
		select(viewer, text);
		// The glue reads the row just selected in this viewer.
		glue().onDoubleClick(viewer);
	}

	static int count(String recordSet) {
		// Number of records in the whole engine, regardless of tool or form.
		return ((RecordSetEngine) component(recordSet)).getNumRecords();
	}

	static int count(String recordSet, String field, String value) {
		int n = 0;
		// Walks every record whose field equals the value; no match gives 0.
		for (RecordEnum e = ((RecordSetEngine) component(recordSet)).openRecordEnumWithNameAndValue(field, value); e.hasMore(); e.openNext())
			n++;
		return n;
	}

	static Double id(String recordSet, String field, String value) {
		RecordEnum e = ((RecordSetEngine) component(recordSet)).openRecordEnumWithNameAndValue(field, value);
		// The failure message names the lookup, for example "Name=Scrap".
		assertTrue(field + "=" + value, e.hasMore());
		Record r = e.openNext();
		// The first matching record's ID; any later matches are ignored.
		return r.getRecordID();
	}

	/** The layout's panel, laid out at the tool's size. */
	static java.awt.Container shown(Tool tool, String layout) throws Exception {
		final java.awt.Container panel = (java.awt.Container) ((Layout) tool.getComponentContainer().openComponentByName(layout))
				.getUIComponent().getComponent();
		SwingUtilities.invokeAndWait(() -> {
			// Any size works for the checks, as long as the panel is laid out before it is
			// searched.
			panel.setSize(600, 400);
			panel.validate();
		});
		return panel;
	}

	static java.awt.Component find(java.awt.Container c, String name) {
		// Depth-first search by component name; returns the first match, or null if none is found.
		for (int i = 0; i < c.getComponentCount(); i++) {
			java.awt.Component k = c.getComponent(i);
			if (name.equals(k.getName())) return k;
			if (k instanceof java.awt.Container) {
				java.awt.Component p = find((java.awt.Container) k, name);
				if (p != null) return p;
			}
		}
		return null;
	}
}
