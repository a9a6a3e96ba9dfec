/*
 * Opens the Reality tool once for the class and drives its components. The tests paint the diagram
 * into an image, add and edit an object through the form buttons, read an object whose record was
 * removed without the viewer hearing of it, and filter the viewer with constraint trees. The
 * static tool, container and viewer are shared by all tests, so records one test adds stay for the
 * next. The helpers add records through a committed transaction on ObjectRecordSet, click buttons
 * on the event thread, and collect the viewer's title column.
 */
package com.zenletia.jam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenletia.jpeer.Button;
import com.zenletia.jpeer.ComboBox;
import com.zenletia.jpeer.ComponentContainer;
import com.zenletia.jpeer.DataViewer;
import com.zenletia.jpeer.DataViewerTableModel;
import com.zenletia.jpeer.Dialogs;
import com.zenletia.jpeer.DoubleEnum;
import com.zenletia.jpeer.Edit;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Tool;
import com.zenletia.jpeer.Transaction;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Reality tool (data/Reality.jtp, RealityGlue): its diagram, its objects form and the viewer's filters. */
public class RealityTest {
	static Tool tool;
	static ComponentContainer cc;
	static DataViewer viewer;

	@BeforeClass
	public static void openRealityTool() throws Exception {
		tool = SheetTest.openTool("jam.Reality");
		cc = tool.getComponentContainer();
		viewer = (DataViewer) cc.openComponentByName("ObjectViewer");
	}

	/**
	 * The click runs on the event dispatch thread, and invokeAndWait returns only once doClick has
	 * run there. That way the layout checks that follow see its effect.
	 */
	static void click(final String button) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((Button) cc.openComponentByName(button)).doClick();
			}
		});
	}

	static Edit edit(String name) {
		return (Edit) cc.openComponentByName(name);
	}

	@Test
	public void diagramDrawsItsLineAndRectangle() throws Exception {
		final UIDiagram ui = (UIDiagram) cc.openComponentByName("Diagram").getUIComponent();
		final BufferedImage img = new BufferedImage(1200, 1000, BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				ui.jimage.paint(img.getGraphics());
			}
		});
		// Drawn in white on black: the line (0,0)-(200,200) and the rectangle (100,100)-(1000,800).
		assertTrue(img.getRGB(50, 50) != 0xff000000);
		assertTrue(img.getRGB(100, 500) != 0xff000000);
		assertTrue(img.getRGB(1000, 500) != 0xff000000);
		assertTrue(img.getRGB(500, 800) != 0xff000000);
		assertEquals(0xff000000, img.getRGB(1100, 500));
		assertEquals(0xff000000, img.getRGB(500, 500));
	}

	@Test
	public void objectFormAddsAndEditsAnObject() throws Exception {
		click("AddObjectButton");
		assertEquals("ObjectLayout", tool.getCurrentLayout().getName());
		edit("TitleEdit").setText("Villa");
		((ComboBox) cc.openComponentByName("TypeCombo")).setSelectionText("Loan");
		((Button) cc.openComponentByName("UrgentCheckbox")).setSelected(true);
		click("SaveObjectButton");
		assertEquals("ObjectsLayout", tool.getCurrentLayout().getName());

		DataViewerTableModel rows = (DataViewerTableModel) viewer.getTableModel();
		int row = 0;
		// Rows are searched by the title in column 2, since other tests add rows too. Column 3
		// holds the type, and column 4 shows ! for an urgent object.
		while (!"Villa".equals(rows.getValueAt(row, 2)))
			row++;
		assertEquals("Loan", rows.getValueAt(row, 3));
		assertEquals("!", rows.getValueAt(row, 4));

		// The viewer selects by record id, taken from the model's index for the found row.
		viewer.selectSingleRow(rows.getIndex().getRecordId(row));
		click("EditObjectButton");
		assertEquals("ObjectLayout", tool.getCurrentLayout().getName());
		assertEquals("Villa", edit("TitleEdit").getText());
		assertTrue(((Button) cc.openComponentByName("UrgentCheckbox")).isChecked());
	}

	@Test
	public void anObjectGoneWhenItsFormOpensLeavesTheListShown() throws Exception {
		// Dialogs.start begins watching for dialogs, so that waitFor can find the error within
		// 5000 ms.
		Dialogs dialogs = Dialogs.start(0);
		RecordSetEngine engine = (RecordSetEngine) cc.openComponentByName("ObjectRecordSet");
		Double gone = add("Shed", "Sale", "Silesia");
		viewer.selectSingleRow(gone);
		// removed where the list does not hear of it, so its row is still shown when Edit reads it
		Transaction t = engine.openTransaction(false);
		engine.removeRecordCore(gone.toString());
		t.commit();
		click("EditObjectButton");
		assertTrue(dialogs.waitFor("Error reading record", 5000));
		// the form is not left open for a Save that would replace the object edited before
		assertEquals("ObjectsLayout", tool.getCurrentLayout().getName());
		// The viewer is told of the removal last, so the gone row leaves its list before later
		// tests read it.
		engine.onRecordSetChanged(engine, RecordSetEngine.Removed, new DoubleEnum(gone));
	}

	@Test
	public void constraintsFilterTheViewer() throws Exception {
		add("Mill", "Sale", "Bohemia");
		// Only Loan objects with MUHLE in the title or Bohemia as the address pass. With both
		// flags set, MUHLE matches Mühle am Bach, Barn is a Bohemia Loan, and Mill is a Sale.
		add("Mühle am Bach", "Loan", "Moravia");
		Double barn = add("Barn", "Loan", "Bohemia");
		TableConstraintOr or = new TableConstraintOr();
		or.add(new TableConstraintSubstring("Title", "MUHLE", true, true));
		or.add(new TableConstraintEquality("Address", "Bohemia"));
		TableConstraints and = new TableConstraints();
		and.add(or);
		and.add(new TableConstraintEquality("Type", "Loan"));
		viewer.setConstraints(and);
		assertEquals(new HashSet(Arrays.asList("Mühle am Bach", "Barn")), titles());

		// An id constraint alone keeps exactly the listed records, here only Barn.
		TableConstraintSpecifiedIDs ids = new TableConstraintSpecifiedIDs();
		ids.add(barn);
		TableConstraints only = new TableConstraints();
		only.add(ids);
		viewer.setConstraints(only);
		assertEquals(new HashSet(Arrays.asList("Barn")), titles());
		// Constraints are cleared so that later tests see every row.
		viewer.setConstraints(null);
	}

	/**
	 * The record is added in a transaction that is committed before the id is read. The id comes
	 * back as the Double that the viewer and the id constraint take.
	 */
	static Double add(String title, String type, String address) {
		RecordSetEngine engine = (RecordSetEngine) cc.openComponentByName("ObjectRecordSet");
		Transaction t = engine.openTransaction(false);
		Record r = engine.createRecord();
		r.setFieldAsString("Title", title);
		r.setFieldAsString("Type", type);
		r.setFieldAsString("Address", address);
		engine.addRecord(r);
		t.commit();
		return r.getRecordID();
	}

	/**
	 * A set, because the checks ignore row order.
	 */
	static Set titles() {
		Set titles = new HashSet();
		TableModel rows = viewer.getTableModel();
		for (int i = 0; i < rows.getRowCount(); i++)
			titles.add(rows.getValueAt(i, 2));
		return titles;
	}

	@Test
	public void diagramShowsAnImageFile() throws Exception {
		BufferedImage red = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = red.getGraphics();
		g.setColor(java.awt.Color.RED);
		g.fillRect(0, 0, 20, 20);
		java.io.File file = java.io.File.createTempFile("red", ".png");
		javax.imageio.ImageIO.write(red, "png", file);
		final Diagram diagram = (Diagram) cc.openComponentByName("Diagram");
		diagram.displayFromFile(file.getPath());
		final BufferedImage img = new BufferedImage(1200, 1000, BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The first paint sizes the label to the drawing, the second paints into that size.
				((UIDiagram) diagram.getUIComponent()).jimage.paint(img.getGraphics());
				((UIDiagram) diagram.getUIComponent()).jimage.paint(img.getGraphics());
				diagram.reset();
			}
		});
		// Counts pure red pixels over the whole image. Any positive count shows the file's image
		// was drawn, wherever it landed.
		int reds = 0;
		for (int x = 0; x < 1200; x++)
			for (int y = 0; y < 1000; y++)
				if (img.getRGB(x, y) == 0xffff0000) reds++;
		assertTrue(reds > 0);
	}
}
