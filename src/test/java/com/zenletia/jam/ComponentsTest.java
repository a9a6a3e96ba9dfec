package com.zenletia.jam;

import static org.junit.Assert.assertEquals;

import com.zenletia.jpeer.Component;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.TestTransceiver;
import com.zenletia.jpeer.Tool;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** A template's TextList, and a PopupMenu built by glue as ForumDispatch builds it. */
public class ComponentsTest {

	public static class Glue extends Dispatch {
		PopupMenu menu;
		String clicked;

		public void onPopupClick(String name, Component component, int x, int y) {
			if (menu == null) {
				menu = new PopupMenu("Popup1", getTool());
				menu.add("Edit");
				menu.add(Arrays.asList("Move", "Up", "Down"));
			}
			menu.show(component, x, y);
		}

		public void onPopupItemClick(String menuName, String itemName) {
			clicked = menuName + "/" + itemName;
		}
	}

	static final String TOOL = "<Tool Name=\"test.Components\" ListName=\"Components\"><ToolTemplate><ComponentGroup>"
			+ "<Component Name=\"Glue\" Type=\"ScriptHost\"><PropertyList>"
			+ "<Property Name=\"Class\" Value=\"com.zenletia.jam.ComponentsTest$Glue\"/></PropertyList></Component>"
			+ "<Component Name=\"RegionList\" Type=\"TextList\"><Item>Bohemia</Item><Item>Moravia</Item></Component>"
			+ "<Component Name=\"NoteEdit\" Type=\"Edit\"/>"
			+ "<Component Name=\"Layout\" Type=\"Layout\" Default=\"1\"><PropertyList><Property Name=\"Layout\">"
			+ "<PropertyValue><TABLE><TR><TD>NoteEdit</TD></TR></TABLE></PropertyValue></Property></PropertyList></Component>"
			+ "</ComponentGroup></ToolTemplate></Tool>";

	@Test
	public void textListItemsAndPopupItemClicks() throws Exception {
		File dir = TestTransceiver.newDataDir();
		TestTransceiver.write(new File(dir, "Components.jtp"), TOOL);
		TestTransceiver.writeSpace(dir, "Test", "test.Components");
		TestTransceiver t = TestTransceiver.logOn(dir, "1", "jana", "Jana Novak", 0);
		t.getTelespace("Test").show();
		Tool tool = t.getTelespace("Test").getToolContainer().openTool("test.Components");

		List items = new ArrayList();
		for (Iterator i = ((TextList) tool.getComponentContainer().openComponentByName("RegionList")).iterator(); i.hasNext();)
			items.add(i.next());
		assertEquals(Arrays.asList("Bohemia", "Moravia"), items);

		final Glue glue = (Glue) tool.openDelegateComponent().getScriptDispatch();
		final Component edit = tool.getComponentContainer().openComponentByName("NoteEdit");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				glue.onPopupClick("NoteEdit", edit, 5, 5);
				((JMenuItem) glue.menu.uiMenu.jmenu.getComponent(0)).doClick();
			}
		});
		assertEquals("Popup1/Edit", glue.clicked);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((JMenu) glue.menu.uiMenu.jmenu.getComponent(1)).getItem(1).doClick();
			}
		});
		assertEquals("Popup1/Move:Down", glue.clicked);
	}
}
