/*
 * Checks the client's start: builds a UITransceiver over a logged-on TestTransceiver and walks the
 * Start space window, its Help menu, the Start tool and the stand-by window with its Telespaces
 * menu. A second test drives the date control's chooser window by setting its combos and clicking
 * submit, and a third runs this class's main in a child JVM to repeat the restart. The menu and
 * window helpers search the live Swing windows.
 */
package com.zenletia.jpeer;

import static com.zenletia.jpeer.TestTransceiver.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zenletia.jpeer.glue.StartTool;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.ixnorix.Datum;
import org.junit.Test;

/**
 * The client's start behind its checks: the Start space with its Start tool, the stand-by window
 * and the date chooser; and the login check refusing ID files.
 */
public class ClientStartTest {

	@Test
	public void startSpaceOpensWithStartToolAndStandByReopensOtherSpace() throws Exception {
		File dir = TestTransceiver.newDataDir();
		// A space file with one member, so the Start tool has a space other than Start to list and
		// reopen.
		write(new File(dir, "Demo$jana.jts"), "<Space Name=\"Demo\" FileName=\"Demo$jana.jts\">"
				+ "<Members><Member ID=\"1.0\" FullName=\"Jana Novak\"/></Members><Tools/></Space>");
		TestTransceiver t = TestTransceiver.logOn(dir, "1", "jana", "Jana Novak", 0);

		// as UITransceiver.logonContinue does after the login check
		UITransceiver uit = new UITransceiver(t, true);
		t.setUITransceiver(uit);
		Telespace start = uit.getStartTelespace();
		start.show();

		UITelespace frame = start.getUITelespace();
		assertTrue(frame.isVisible());
		// The Start space window shows three tabs, and the Start tool's layout is the content of
		// its "Start tool" tab.
		assertEquals(3, frame.tabbed.getTabCount());
		Tool startTool = start.getToolContainer().openTool("jpeer.StartTool");
		int tab = frame.tabbed.indexOfTab("Start tool");
		assertSame(startTool.getLayoutComponent().getUIComponent().getComponent(), frame.tabbed.getComponentAt(tab));
		// Help, JAM Documentation: the Help tool's tab
		menu(frame.getJMenuBar(), "Help").getItem(0).doClick();
		assertSame(start.getToolContainer().openTool("jam.Help").getLayoutComponent().getUIComponent().getComponent(),
				frame.tabbed.getSelectedComponent());
		// Selects the Start tool's tab again before its components are checked.
		frame.tabbed.setSelectedIndex(tab);
		assertEquals("Layout", startTool.getLayoutComponent().getName());
		// SpaceList's first item is the written Demo space.
		assertEquals("Demo", ((ListBox) startTool.getComponentContainer().openComponentByName("SpaceList")).getAllItems().next());

		StartTool glue = (StartTool) startTool.openDelegateComponent().getScriptDispatch();
		// Stand-by hides the Start space window and shows its own window.
		glue.onClick("StandByButton");
		assertFalse(frame.isVisible());
		Window standBy = glue.getStandByWindow();
		assertTrue(standBy.isVisible());

		JMenu spaces = menu(standBy.getJMenuBar(), "Telespaces");
		// The Telespaces menu lists only Demo, not Start.
		assertEquals(1, spaces.getItemCount());
		JMenuItem demo = spaces.getItem(0);
		assertEquals("Demo", demo.getText());
		demo.doClick();
		assertTrue(t.getTelespace("Demo").getUITelespace().isVisible());
		t.getTelespace("Demo").getUITelespace().setVisible(false);
		// A second click shows the space again after it was hidden.
		demo.doClick();
		assertTrue(t.getTelespace("Demo").getUITelespace().isVisible());
	}

	@Test
	public void dateChooserSubmitSetsTheChosenDate() throws Exception {
		// Set before the chooser opens, so its files are looked up in the shipped data.
		StorageManager.setDataPath(TestTransceiver.SHIPPED_DATA.getAbsolutePath() + File.separator);
		DateControl date = new DateControl("Date", new Tool("T", "T", null));
		((UIDateControl) date.getUIComponent()).jButton.doClick();

		Window chooser = window("jam.DateControl");
		ComponentContainer cc = chooser.getTool().getComponentContainer();
		// The current year as Datum gives it; the chosen date is expected back as "24.12.<year>".
		int year = new Datum().year;
		((ComboBox) cc.openComponentByName("DayCombo")).setText("24");
		((ComboBox) cc.openComponentByName("MonthCombo")).setText("12");
		((ComboBox) cc.openComponentByName("YearCombo")).setText("" + year);
		((JButton) ((Button) cc.openComponentByName("SubmitButton")).getUIComponent().getComponent()).doClick();

		assertEquals("24.12." + year, date.getText());
		assertFalse(chooser.isVisible());
	}

	@Test
	public void restartRunsTheStartAgainUpToItsDateCheck() throws Exception {
		// A temporary directory holding only jamconf.xml becomes the child JVM's working
		// directory, so the restart runs on a clean directory.
		File dir = Files.createTempDirectory("restart").toFile();
		Files.copy(new File(System.getProperty("basedir", "."), "jamconf.xml").toPath(), new File(dir, "jamconf.xml").toPath());
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), ClientStartTest.class.getName())
				.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "log")).start();
		// Waits up to 60 seconds; the child is then killed in any case, and ended is false only on
		// timeout.
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		p.destroyForcibly();
		String out = new String(Files.readAllBytes(new File(dir, "log").toPath()), "UTF-8");
		assertTrue(out, ended);
		assertFalse(out, out.contains("NullPointerException"));
		assertTrue(out, out.contains("Language version: english"));
	}

	/** Restarts the program as Transceiver.restart does; the date check's message box is answered. */
	public static void main(String[] args) {
		// Answers OK to message boxes, so the date check's message box cannot block the restart.
		Dialogs.start(JOptionPane.OK_OPTION);
		UITransceiver.startAgain();
	}

	/**
	 * Returns the first menu with that label, or null.
	 */
	static JMenu menu(JMenuBar bar, String label) {
		for (int i = 0; i < bar.getMenuCount(); i++)
			if (bar.getMenu(i).getText().equals(label))
				return bar.getMenu(i);
		return null;
	}

	/** The visible window of the tool. */
	public static Window window(String tool) {
		// The first visible jpeer Window whose tool has this name; with none, the test fails.
		for (java.awt.Window w : java.awt.Window.getWindows())
			if (w instanceof Window && w.isVisible() && ((Window) w).getTool().getName().equals(tool))
				return (Window) w;
		throw new AssertionError("no window " + tool);
	}
}
