package com.zenletia.jam;

import static org.junit.Assert.assertEquals;

import com.zenletia.jpeer.Edit;
import com.zenletia.jpeer.TestTransceiver;
import com.zenletia.jpeer.Tool;

import java.io.File;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Sheet tool (data/Sheet.jtp, SheetGlue) in a telespace of its own, as the client opens it. */
public class SheetTest {
	static Tool tool;
	static Sheet sheet;
	static UISheet ui;

	@BeforeClass
	public static void openSheetTool() throws Exception {
		tool = openTool("jam.Sheet");
		sheet = (Sheet) tool.getComponentContainer().openComponentByName("Sheet");
		ui = (UISheet) sheet.getUIComponent();
	}

	/** Logs on to a copy of data/ that holds a space with the one tool, and shows that space. */
	static Tool openTool(String toolName) throws Exception {
		File dir = TestTransceiver.newDataDir();
		TestTransceiver.writeSpace(dir, "Test", toolName);
		TestTransceiver t = TestTransceiver.logOn(dir, "1", "jana", "Jana Novak", 0);
		// As the client with its windows has it: record changes reach the viewers.
		t.uiUsed = true;
		t.getTelespace("Test").show();
		return t.getTelespace("Test").getToolContainer().openTool(toolName);
	}

	/** The text the table shows in a cell. */
	static String shown(final int row, final int col, final boolean focus) throws Exception {
		final String[] text = new String[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JTable table = ui.table;
				text[0] = ((JLabel) table.getCellRenderer(row, col).getTableCellRendererComponent(table,
						table.getValueAt(row, col), focus, focus, row, col)).getText();
			}
		});
		return text[0];
	}

	/** What the user types into a cell. */
	static void type(final String text, final int row, final int col) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				ui.table.setValueAt(text, row, col);
			}
		});
	}

	static String stored(String cell) {
		return tool.getPropertyList("Sheet!Sheet").openPropertyAsString(cell);
	}

	@Test
	public void formulaCellsShowTheirValueAndAreStored() throws Exception {
		type("=1+2*3", 0, 0);
		type("=(1+2)*3", 1, 0);
		type("plain text", 2, 0);
		type("=1+", 3, 0);
		assertEquals("7", shown(0, 0, false));
		assertEquals("9", shown(1, 0, false));
		assertEquals("plain text", shown(2, 0, false));
		assertEquals("#ERROR", shown(3, 0, false));
		assertEquals("=1+2*3", stored("0!0"));
		// A sheet built anew reads its cells back from the property list.
		assertEquals("=(1+2)*3", new UISheet(sheet).getValueAt(1, 0));
	}

	@Test
	public void cellEditShowsSelectedCellAndWritesItBack() throws Exception {
		type("=2+2", 4, 1);
		shown(4, 1, true);
		final Edit cellEdit = (Edit) tool.getComponentContainer().openComponentByName("CellEdit");
		assertEquals("=2+2", cellEdit.getText());

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JTextField field = (JTextField) cellEdit.getUIComponent().getComponent();
				field.setText("=2*4");
				field.postActionEvent();
			}
		});
		assertEquals("8", shown(4, 1, false));
		assertEquals("=2*4", stored("4!1"));
	}

	@Test
	public void columnWidthsAreKept() throws Exception {
		// A drag on the header ends with the column's preferred width; the table then lays it out.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				ui.table.getColumnModel().getColumn(2).setPreferredWidth(150);
			}
		});
		for (int i = 0; i < 50 && ui.table.getColumnModel().getColumn(2).getWidth() != 150; i++)
			Thread.sleep(100);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		assertEquals("150", stored("RowWidth2"));
		assertEquals(150, new UISheet(sheet).table.getColumnModel().getColumn(2).getPreferredWidth());
	}
}
