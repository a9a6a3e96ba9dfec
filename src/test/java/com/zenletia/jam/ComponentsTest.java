/*
 * Opens a tool from an inline template in a fresh data directory and checks the components it
 * builds: a TextList iterating its Item texts, and a Layout whose table places an Edit at fixed
 * sizes. It also checks de.belvotia.util's TableLayout with a row span. ListBox and TreeList are
 * built on a bare Tool without any logon, to check how ListBox text maps to items and that a new
 * tree root reaches the JTree model.
 */
package com.zenletia.jam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.zenletia.jpeer.ComponentContainer;
import com.zenletia.jpeer.Edit;
import com.zenletia.jpeer.Layout;
import com.zenletia.jpeer.ListBox;
import com.zenletia.jpeer.TestTransceiver;
import com.zenletia.jpeer.Tool;
import com.zenletia.jpeer.TreeList;
import com.zenletia.jpeer.UITreeList;

import de.belvotia.util.TableLayout;

import java.awt.Rectangle;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** A template's TextList and layouts; list and tree components. */
public class ComponentsTest {

	/**
	 * Layout is the template's default. FixedLayout gives every row a HEIGHT and its filled cell a
	 * WIDTH, so NoteEdit's bounds depend only on those numbers.
	 */
	static final String TOOL = "<Tool Name=\"test.Components\" ListName=\"Components\"><ToolTemplate><ComponentGroup>"
			+ "<Component Name=\"RegionList\" Type=\"TextList\"><Item>Bohemia</Item><Item>Moravia</Item></Component>"
			+ "<Component Name=\"NoteEdit\" Type=\"Edit\"/>"
			+ "<Component Name=\"Layout\" Type=\"Layout\" Default=\"1\"><PropertyList><Property Name=\"Layout\">"
			+ "<PropertyValue><TABLE><TR><TD>NoteEdit</TD></TR></TABLE></PropertyValue></Property></PropertyList></Component>"
			+ "<Component Name=\"FixedLayout\" Type=\"Layout\"><PropertyList><Property Name=\"Layout\">"
			+ "<PropertyValue><TABLE><TR HEIGHT=\"25\"><TD WIDTH=\"100\">NoteEdit</TD><TD WIDTH=\"50\"/></TR><TR HEIGHT=\"10\"><TD/></TR></TABLE></PropertyValue></Property></PropertyList></Component>"
			+ "</ComponentGroup></ToolTemplate></Tool>";

	/**
	 * Writes the template as Components.jtp and a space named Test holding the tool, then logs on
	 * as member 1. The space is shown before the tool is opened from its tool container.
	 */
	static Tool tool() throws Exception {
		File dir = TestTransceiver.newDataDir();
		TestTransceiver.write(new File(dir, "Components.jtp"), TOOL);
		TestTransceiver.writeSpace(dir, "Test", "test.Components");
		TestTransceiver t = TestTransceiver.logOn(dir, "1", "jana", "Jana Novak", 0);
		t.getTelespace("Test").show();
		return t.getTelespace("Test").getToolContainer().openTool("test.Components");
	}

	@Test
	public void textListItems() throws Exception {
		Tool tool = tool();
		List items = new ArrayList();
		for (Iterator i = ((TextList) tool.getComponentContainer().openComponentByName("RegionList")).iterator(); i.hasNext();)
			items.add(i.next());
		assertEquals(Arrays.asList("Bohemia", "Moravia"), items);
	}

	@Test
	public void layoutsWithOnlyFixedSizesAndARowSpan() throws Exception {
		// a tool layout whose cells and rows all have their sizes, its last row shorter than the first
		final ComponentContainer cc = tool().getComponentContainer();
		final java.awt.Component note = ((Edit) cc.openComponentByName("NoteEdit")).getUIComponent().getComponent();
		final Rectangle[] bounds = new Rectangle[1];
		// Building and laying out the Swing parts runs on the event dispatch thread. The bounds
		// are copied out through the one-element array, since the anonymous Runnable can only use
		// a final reference.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((Layout) cc.openComponentByName("FixedLayout")).getUIComponent();
				note.getParent().setSize(600, 400);
				note.getParent().doLayout();
				// read at once: the shown window's own layout places the note again later
				bounds[0] = note.getBounds();
			}
		});
		// The note takes its cell's WIDTH 100 and its row's HEIGHT 25 at the origin, not a share
		// of the 600 by 400 panel.
		assertEquals(new Rectangle(0, 0, 100, 25), bounds[0]);

		// de.belvotia.util's table: fixed widths, and a last row shorter than the first whose cell
		// goes beside a row span
		Element table = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
				"<TABLE><TR><TD WIDTH=\"100\" ROWSPAN=\"2\">A</TD><TD WIDTH=\"200\">B</TD></TR><TR HEIGHT=\"30\"><TD>C</TD></TR></TABLE>")))
				.getDocumentElement();
		de.belvotia.util.ComponentContainer parts = new de.belvotia.util.ComponentContainer();
		JLabel[] labels = { new JLabel("A"), new JLabel("B"), new JLabel("C") };
		for (int i = 0; i < labels.length; i++)
			parts.add(new de.belvotia.util.Component(labels[i].getText(), labels[i]));
		JPanel panel = new JPanel();
		TableLayout layout = new TableLayout(table, parts);
		layout.initialize(table, panel, parts);
		panel.setLayout(layout);
		panel.setSize(600, 400);
		layout.layoutContainer(panel);
		// Worked from the 400-high panel: row 2 is 30 high, so row 1 gets the other 370. A spans
		// both rows at width 100, B sits at x 100 with width 200 and height 370, and C lies below
		// B at y 370.
		assertEquals(new Rectangle(0, 0, 100, 400), labels[0].getBounds());
		assertEquals(new Rectangle(100, 0, 200, 370), labels[1].getBounds());
		assertEquals(new Rectangle(100, 370, 200, 30), labels[2].getBounds());
	}

	@Test
	public void listBoxTextHoldsItsItemsInListOrder() {
		ListBox list = new ListBox("Groups", new Tool("T", "T", null), false, null);
		// The backslash escapes the colon in Board\:Sales, so the text holds three items, and the
		// added Guests joins as a fourth after a colon. getAllItems gives the unescaped
		// Board:Sales and, for the added item, its value 7 rather than its label.
		list.setText("Board\\:Sales:Staff");
		list.addItem("7", "Guests");
		assertEquals("Board\\:Sales:Staff:Guests", list.getText());
		List values = new ArrayList();
		for (Iterator i = list.getAllItems(); i.hasNext();)
			values.add(i.next());
		assertEquals(Arrays.asList("Board:Sales", "Staff", "7"), values);
	}

	@Test
	public void treeListShowsANewRoot() {
		UITreeList ui = (UITreeList) new TreeList("Tree", new Tool("T", "T", null)).getUIComponent();
		UITreeList.Node root = new UITreeList.Node("Other");
		ui.setRoot(root);
		assertSame(root, ((JTree) ui.getJComponent()).getModel().getRoot());
	}
}
