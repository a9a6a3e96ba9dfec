/*
 * Exercises the Start tool's glue for one user, logged on once for the whole class. The
 * transceiver, the UI transceiver, the Start tool and the dialog stub sit in static fields that
 * every test and helper reads. Actions go in through button clicks or direct glue calls, and
 * results are read back from MessageEngine records, data folder files, the tool's current layout
 * and shown dialog messages. queued takes outgoing special deltas off the sync client's Deltas
 * engine, and arrive wraps content from user 2 in a Delta envelope for the Start tool and hands it
 * in. All tests share one data folder and one message engine, so some checks compare against
 * counts taken at their start.
 */
package com.zenletia.jpeer.glue;

import static com.zenletia.jpeer.TestTransceiver.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenletia.jpeer.Button;
import com.zenletia.jpeer.ClientStartTest;
import com.zenletia.jpeer.Component;
import com.zenletia.jpeer.ComboBox;
import com.zenletia.jpeer.DataViewer;
import com.zenletia.jpeer.Dialogs;
import com.zenletia.jpeer.Edit;
import com.zenletia.jpeer.ListBox;
import com.zenletia.jpeer.Misc;
import com.zenletia.jpeer.Password;
import com.zenletia.jpeer.ProgressBar;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.ScheduledCall;
import com.zenletia.jpeer.Static;
import com.zenletia.jpeer.StorageManager;
import com.zenletia.jpeer.Telespace;
import com.zenletia.jpeer.TestTransceiver;
import com.zenletia.jpeer.Tool;
import com.zenletia.jpeer.UITransceiver;
import com.zenletia.jpeer.VersionInfo;
import com.zenletia.jpeer.Window;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The Start tool's actions pressed through its buttons, logged on behind the login check as user 1
 * ("jana", "Jana Novak") to a copy of data/ whose accounts are Jana and Petr Dvorak (ID 2). Outgoing
 * deltas are read where path A queues them (the Deltas engine of jpeer.SyncClient); deltas of Petr
 * arrive through Transceiver.processDelta, as the sync clients hand them in.
 */
public class StartToolTest {
	/**
	 * Temp data folder of this class's logon; tests read accounts.jpd, telespaces.jpd and .jts
	 * files back from it.
	 */
	static File dir;
	static TestTransceiver t;
	/**
	 * Set by showStartSpace, so in the child JVM started through main these point at user 2's UI
	 * transceiver and Start tool instead.
	 */
	static UITransceiver uit;
	static Tool tool;
	static Dialogs dialogs;

	/**
	 * Runs once before any test, and the order matters. Accounts are written before the logon. The
	 * split-delta piece is stored in DeltaTempEngine before the Start space is shown, so it is
	 * already waiting when the second piece arrives in its test.
	 */
	@BeforeClass
	public static void logOn() throws Exception {
		dir = TestTransceiver.newDataDir();
		// Two accounts, IDs 1 and 2, make user 2 the known member that the online timer asks and
		// that messages can be addressed to.
		write(new File(dir, "accounts.jpd"), "<Documents><Document Name=\"Accounts\"><Accounts>"
				+ "<Account FullName=\"Jana Novak\" LoginName=\"jana\" ID=\"1\"/><Account FullName=\"Petr Dvorak\" LoginName=\"petr\" ID=\"2\"/>"
				+ "</Accounts></Document></Documents>");
		t = TestTransceiver.logOn(dir, "1", "jana", "Jana Novak", 0);
		// the first of two pieces of a split delta, kept in DeltaTempEngine when it arrived before this start
		Record piece = new Record();
		// The fields mirror the SmallDelta attributes of piece(0): delta 5, two pieces, this one
		// at order 0.
		piece.setFieldAsString("DeltaID", "5");
		piece.setFieldAsString("NumPieces", "2");
		piece.setFieldAsString("Order", "0");
		// Element keeps the parsed SmallDelta element itself, with its escaped text inside.
		piece.setFieldAsElement("Element", Misc.parseDocument(new java.io.StringReader(piece(0))).getDocumentElement());
		((RecordSetEngine) t.getTelespace("Start space").getToolContainer().openTool("jpeer.StartTool").getComponentContainer()
				.openComponentByName("DeltaTempEngine")).addRecord(piece, false);
		showStartSpace(t);
		// Started after the Start space is shown. Later prompts are answered from text queued with
		// dialogs.type, and shown messages are collected for waitFor.
		dialogs = Dialogs.start(JOptionPane.YES_OPTION);
	}

	/** The Start space shown as UITransceiver.logonContinue shows it after the login check. */
	static void showStartSpace(TestTransceiver t) {
		t.uiUsed = true; // logonContinue's Transceiver is made with uiUsed true
		uit = new UITransceiver(t, true);
		t.setUITransceiver(uit);
		uit.getStartTelespace().show();
		// c, press and glue all look components up through this tool, so it must be set before any
		// of them is used.
		tool = uit.getStartTelespace().getToolContainer().openTool("jpeer.StartTool");
	}

	@Test
	public void spacesAreCreatedOpenedByButtonAndDoubleClickAndDeleted() throws Exception {
		dialogs.type("Demo");
		press("CreateSpace");
		assertTrue(dialogs.waitFor("The telespace has been created.", 5000));
		// CreateSpace names the file after the space and the short login, joined by a dollar sign,
		// with a .jts suffix, in the data folder.
		File jts = new File(dir, "Demo$jana.jts");
		String written = new String(Files.readAllBytes(jts.toPath()), "UTF-8");
		assertTrue(written, written.contains("<Tool DisplayName=\"Tool manager\" Name=\"jpeer.ToolManager\"/>"));
		// The creator is written with the short login as FullName and the user ID as a double, so
		// 1 becomes "1.0".
		assertTrue(written, written.contains("<Member FullName=\"jana\" ID=\"1.0\"/>"));
		Telespace demo = t.getTelespace("Demo");
		// "_ToolInitiated_" set to "1" shows that the Tool manager's initialisation ran when the
		// space was created.
		assertEquals("1", demo.getToolContainer().openTool("jpeer.ToolManager").getPropertyList().openPropertyAsString("_ToolInitiated_"));

		// Creating the same name twice is refused with a message.
		dialogs.type("Demo");
		press("CreateSpace");
		assertTrue(dialogs.waitFor("A telespace with this name already exists.", 5000));

		JList list = (JList) ((ListBox) c("SpaceList")).getUIComponent().getJComponent();
		list.setSelectedValue("Demo", false);
		// A MOUSE_CLICKED event with click count 2 at (5, 5) stands in for a double click, which
		// opens the selected space.
		list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false));
		assertTrue(demo.getUITelespace().isVisible());
		// Hidden again so the OpenSpace button can be seen to show it on its own.
		demo.getUITelespace().setVisible(false);
		press("OpenSpace");
		assertTrue(demo.getUITelespace().isVisible());

		// DeleteSpace acts on the selection still set in SpaceList from the double click above.
		press("DeleteSpace");
		assertTrue(dialogs.waitFor("The telespace has been deleted.", 5000));
		assertFalse(jts.exists());
		// Deleting renames the file with a ".del" suffix instead of erasing it.
		assertTrue(new File(dir, "Demo$jana.jts.del").isFile());
		assertNull(t.getTelespace("Demo"));
		// The space list must now be empty, so no other space of this data folder may be listed at
		// this point.
		assertFalse(((ListBox) c("SpaceList")).getAllItems().hasNext());
	}

	@Test
	public void instantMessagesAreSentDeliveredReceivedRepliedViewedAndDeleted() throws Exception {
		press("SendMessageButton");
		// SendMessageButton switches the tool to the message layout; SendIMButton returns it to
		// the main layout.
		assertEquals("MessageLayout", tool.getCurrentLayout().getName());
		((ComboBox) c("MessageCombo")).setText("Petr Dvorak");
		((Edit) c("MessageEdit")).setText("Ahoj Petre");
		press("SendIMButton");
		assertEquals("Layout", tool.getCurrentLayout().getName());
		Record sent = message("Ahoj Petre");
		// fields joins the values with single spaces. The sender is stored by short login, the
		// receiver by full name, and both IDs as doubles.
		assertEquals("Sent jana 1.0 Petr Dvorak 2.0", fields(sent, "Type Sender SenderID Receiver ReceiverID"));
		// queued removes the delta it returns, so a later lookup for another InstantMessage to 2.0
		// does not find this one.
		Element im = queued("InstantMessage", "2.0");
		String imid = sent.openFieldAsString("IMID");
		// The delta carries the same IMID as the stored record, which lets the delivery receipt
		// find the record again.
		assertEquals(imid + " jana 1.0 Ahoj Petre", im.getAttribute("IMID") + " " + im.getAttribute("Sender") + " "
				+ im.getAttribute("SenderID2") + " " + im.getElementsByTagName("Text").item(0).getTextContent());

		// Petr's client confirms it, then writes
		arrive("<InstantMessageDelivered IMID=\"" + imid + "\"/>");
		// The receipt with the matching IMID turns the record's Type from Sent to Delivered.
		assertEquals("Delivered", message("Ahoj Petre").openFieldAsString("Type"));
		arrive("<InstantMessage IMID=\"77\" Sender=\"petr\" SenderID2=\"2.0\"><Text>Ahoj Jano</Text></InstantMessage>");
		// For an incoming message the receiver is this user's full name with ID 1.0.
		assertEquals("Received petr 2.0 Jana Novak 1.0", fields(message("Ahoj Jano"), "Type Sender SenderID Receiver ReceiverID"));
		// Each received message is acknowledged back to its sender with the same IMID, here 77.
		assertEquals("77", queued("InstantMessageDelivered", "2.0").getAttribute("IMID"));
		// An incoming message also opens a jam.InInMsg window filled with its sender and body.
		Window shown = ClientStartTest.window("jam.InInMsg");
		assertEquals("petr", ((Edit) shown.getTool().getComponentContainer().openComponentByName("SenderEdit")).getText());
		assertEquals("Ahoj Jano", ((Edit) shown.getTool().getComponentContainer().openComponentByName("BodyEdit")).getText());

		((JButton) ((Button) shown.getTool().getComponentContainer().openComponentByName("ReplyButton")).getUIComponent().getComponent()).doClick();
		// Reply hides that window, switches to the message layout, addresses the sender and quotes
		// the body with a leading "| " and two newlines.
		assertFalse(shown.isVisible());
		assertEquals("MessageLayout", tool.getCurrentLayout().getName());
		assertEquals("petr", ((ComboBox) c("MessageCombo")).getText());
		assertEquals("| Ahoj Jano\n\n", ((Edit) c("MessageEdit")).getText());
		press("CancelIMButton");
		assertEquals("Layout", tool.getCurrentLayout().getName());

		// a message of another user of this data folder is not shown
		JTable table = (JTable) ((DataViewer) c("MessageViewer")).getUIComponent().getJComponent();
		// Earlier tests may have left messages, so the row count before the foreign record is the
		// baseline.
		int own = table.getRowCount();
		Record other = new Record();
		other.setFieldAsString("Sender", "eva");
		other.setFieldAsString("Receiver", "Petr Dvorak");
		other.setFieldAsString("Text", "Cau");
		// The record names another sender and receiver, and adding it must not grow the table.
		engine().addRecord(other);
		assertEquals(own, table.getRowCount());
		int row = 0;
		while (!table.getValueAt(row, 4).equals("Ahoj Jano")) row++;
		table.setRowSelectionInterval(row, row);
		assertEquals("Ahoj Jano", ((Edit) c("Message2Edit")).getText());
		table.selectAll();
		// With every shown row selected, DeleteMsgsButton empties the table but removes only this
		// user's records, so the foreign one stays in the engine.
		press("DeleteMsgsButton");
		assertEquals(0, table.getRowCount());
		assertNull(message("Ahoj Jano"));
		assertNotNull(message("Cau"));
	}

	@Test
	public void onlineTimerAsksEveryKnownMemberAndListsThoseWhoAnswer() throws Exception {
		// The timer handler is called directly instead of waiting for the timer to fire.
		glue().onTimer("OnlineTimer");
		// User 2 is the only other account, so the request goes to 2.0 and carries this user's
		// full name and ID.
		Element request = queued("OnlineRequest", "2.0");
		assertEquals("Jana Novak 1.0", request.getAttribute("MySender") + " " + request.getAttribute("MySenderID"));
		// The answer echoes the request's Stamp, and the member who answered is then listed.
		arrive("<OnlineResponse MySender=\"Petr Dvorak\" MySenderID=\"2.0\" Stamp=\"" + request.getAttribute("Stamp") + "\"/>");
		assertEquals("Petr Dvorak", ((ListBox) c("OnlineList")).getAllItems().next());

		// no answer within a minute: off the list, and asked again
		glue().watcher.put(new Double(2), new Long(System.currentTimeMillis() - 61000));
		glue().onTimer("OnlineTimer");
		assertFalse(((ListBox) c("OnlineList")).getAllItems().hasNext());
		// A fresh OnlineRequest to 2.0 must be queued after these ticks, or queued fails the test.
		glue().onTimer("OnlineTimer");
		queued("OnlineRequest", "2.0");

		// A request from user 2 is answered with this user's full name and ID and the same Stamp,
		// here 42.
		arrive("<OnlineRequest MySender=\"Petr Dvorak\" MySenderID=\"2.0\" Stamp=\"42\"/>");
		Element response = queued("OnlineResponse", "2.0");
		assertEquals("Jana Novak 1.0 42", response.getAttribute("MySender") + " " + response.getAttribute("MySenderID") + " "
				+ response.getAttribute("Stamp"));
	}

	@Test
	public void timeTimerShowsTheClockMovesTheProgressBarAndRunsScheduledCalls() throws Exception {
		// Raw list filled by the scheduled call, which runs on another thread.
		final List ran = new ArrayList();
		int position = ((ProgressBar) c("ProgressBar")).getPosition();
		uit.scheduleCall(new ScheduledCall() {
			public void run() { ran.add("run"); }
		});
		// Polls at most 50 times, 100 ms apart (about five seconds), and stops as soon as the call
		// has run.
		for (int i = 0; i < 50 && ran.isEmpty(); i++) Thread.sleep(100);
		assertEquals(1, ran.size());
		// A call that has run is taken off the scheduled list, so it runs only once.
		assertTrue(uit.getScheduledCalls().isEmpty());
		assertTrue(((ProgressBar) c("ProgressBar")).getPosition() != position);
		String time = ((Static) c("TimeStatic")).getText();
		// Accepts any text holding a time such as "9:05" or "14:30": one or two digits, a colon,
		// then two digits.
		assertTrue(time, time.matches(".*\\d\\d?:\\d\\d.*"));
	}

	@Test
	public void layoutsOpenAndCloseAndTheCountryChoosesTheTerritories() throws Exception {
		press("UserInfoButton");
		assertEquals("UserInfoLayout", tool.getCurrentLayout().getName());
		// In the user info layout both buttons are disabled.
		assertFalse(((Button) c("NewUserButton")).getUIComponent().getComponent().isEnabled());
		assertFalse(((Button) c("SynchronizeButton")).getUIComponent().getComponent().isEnabled());
		((ComboBox) c("CountryCombo")).setText("Österreich");
		((ComboBox) c("CountryCombo")).setText("Deutschland");
		ComboBox territories = (ComboBox) c("TerritoryCombo");
		assertTrue(territories.contains("Bayern"));
		assertFalse(territories.contains("Tirol"));
		((ComboBox) c("CountryCombo")).setText("Österreich");
		assertTrue(territories.contains("Tirol"));
		assertFalse(territories.contains("Bayern"));
		press("CloseUserInfoButton");
		assertEquals("Layout", tool.getCurrentLayout().getName());

		press("AboutButton");
		assertEquals("AboutLayout", tool.getCurrentLayout().getName());
		// The About text starts with the program's version string.
		assertTrue(((Edit) c("AboutEdit")).getText().startsWith(VersionInfo.VERSION_INFO));
		press("CloseAboutButton");
		// Preferences are opened through the UI transceiver's handler, not by a button of this
		// layout.
		uit.handlePrefs();
		assertEquals("PrefsLayout", tool.getCurrentLayout().getName());
		// The first press sets transparency to 50, and by the third press it reaches 100.
		press("TransparencyButton");
		assertEquals(50, glue().transparency);
		press("TransparencyButton");
		press("TransparencyButton");
		assertEquals(100, glue().transparency);
		// Changing the look and feel updates the component tree, so the press is made on the event
		// thread. Presses alternate between the cross-platform and the system look and feel.
		pressOnEventThread("LookAndFeelButton");
		assertEquals(UIManager.getCrossPlatformLookAndFeelClassName(), UIManager.getLookAndFeel().getClass().getName());
		pressOnEventThread("LookAndFeelButton");
		assertEquals(UIManager.getSystemLookAndFeelClassName(), UIManager.getLookAndFeel().getClass().getName());
		press("ClosePrefsButton");
		assertEquals("Layout", tool.getCurrentLayout().getName());
	}

	@Test
	public void usersAreCreatedAndJCardsImportedAsAccounts() throws Exception {
		glue().onClick("NewUserButton"); // the code keeps this button disabled; its glue opens the layout
		assertEquals("NewUserLayout", tool.getCurrentLayout().getName());
		((Edit) c("UserNameEdit")).setText("Eva Kralova");
		((Edit) c("LoginEdit")).setText("eva");
		((Password) c("PasswdEdit")).setText("tajne");
		((Password) c("Passwd2Edit")).setText("jine");
		// Mismatching passwords raise a message and create no account.
		press("CreateUserButton");
		assertTrue(dialogs.waitFor("The passwords do not match.", 5000));
		((Password) c("Passwd2Edit")).setText("tajne");
		press("CreateUserButton");
		// A successful creation returns to the main layout.
		assertEquals("Layout", tool.getCurrentLayout().getName());
		Element eva = account(dir, "Eva Kralova");
		// The stored password is Password.etps of the login and the password, not the typed text.
		assertEquals("eva " + Password.etps("eva", "tajne"), eva.getAttribute("LoginName") + " " + eva.getAttribute("Password"));
		String spaces = new String(Files.readAllBytes(new File(dir, "telespaces.jpd").toPath()), "UTF-8");
		// The new user also becomes a Member in telespaces.jpd, under the ID given to the account.
		assertTrue(spaces, spaces.contains("<Member FullName=\"Eva Kralova\" ID=\"" + eva.getAttribute("ID") + "\"/>"));

		// Jana's card, offered by the JAM-Card box, typed into Petr's in a second data folder (child JVM)
		press("JCardButton");
		// The card this user's JCardButton offers; the shown dialog text must contain it.
		String card = "<JCard FullName=\"jana\" ID=\"1.0\"/>";
		assertTrue(dialogs.waitFor(card, 5000));
		// The typed text breaks off inside its first attribute, so the second press cannot parse
		// it as a card.
		dialogs.type("<JCard FullName=");
		press("JCardButton");
		assertTrue(dialogs.waitFor("Cannot import JAM-Card, malformed data.", 5000));

		File petrDir = TestTransceiver.newDataDir();
		File log = File.createTempFile("petr", ".log");
		// The child JVM gets this JVM's classpath, its basedir property (or "."), a fresh temp
		// working directory and one merged log. Its arguments are the new data folder and the
		// card.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dbasedir=" + System.getProperty("basedir", "."), StartToolTest.class.getName(), petrDir.getPath(), card)
				.directory(Files.createTempDirectory("petr").toFile()).redirectErrorStream(true).redirectOutput(log).start();
		// Waits up to 90 seconds; destroyForcibly afterwards only matters if the child is still
		// running.
		boolean ended = p.waitFor(90, TimeUnit.SECONDS);
		p.destroyForcibly();
		String out = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(out, ended && p.exitValue() == 0);
		assertTrue(out, out.contains("Store closed")); // Quit: the transceiver terminated, then the exit
		// The imported card becomes an account in the child's folder, with the card's FullName and
		// ID.
		assertEquals("1.0", account(petrDir, "jana").getAttribute("ID"));
	}

	/** Petr (ID 2) in the data folder args[0]: imports the JAM-Card args[1] and quits. */
	public static void main(String[] args) throws Exception {
		File petrDir = new File(args[0]);
		// Swaps the Start space member from user 1 to user 2. The replace needs the exact
		// attribute text, ID before FullName, or nothing changes.
		write(new File(petrDir, "telespaces.jpd"), new String(Files.readAllBytes(new File(petrDir, "telespaces.jpd").toPath()), "UTF-8")
				.replace("<Member ID=\"1.0\" FullName=\"Jana Novak\"/>", "<Member ID=\"2.0\" FullName=\"Petr Dvorak\"/>"));
		showStartSpace(TestTransceiver.logOn(petrDir, "2", "petr", "Petr Dvorak", 0));
		dialogs = Dialogs.start(JOptionPane.YES_OPTION);
		// Typed before the press so the import prompt reads the card from args[1].
		dialogs.type(args[1]);
		press("JCardButton");
		// Quit ends the process; the parent then reads its exit code and log.
		press("Quit");
	}

	/**
	 * Parses the folder's accounts.jpd and returns the first Account whose FullName matches
	 * exactly; if none matches, the test fails with an AssertionError.
	 */
	static Element account(File dataDir, String fullName) throws Exception {
		org.w3c.dom.NodeList l = Misc.parseDocument(new java.io.FileInputStream(new File(dataDir, "accounts.jpd"))).getElementsByTagName("Account");
		for (int i = 0; i < l.getLength(); i++)
			if (((Element) l.item(i)).getAttribute("FullName").equals(fullName)) return (Element) l.item(i);
		throw new AssertionError("no account " + fullName);
	}

	@Test
	public void databaseButtonsReindexAndRemoveExpiredFields() throws Exception {
		// Adding and then removing a record leaves expired fields in the engine, which the button
		// must bring to zero.
		Record r = new Record();
		r.setFieldAsString("Text", "gone");
		engine().addRecord(r);
		engine().removeRecord(r.getRecordID());
		assertTrue(engine().getNoExpiredFields() > 0);
		press("RemoveExpiredFieldsButton");
		assertTrue(dialogs.waitFor("Expired fields have been removed.", 5000));
		assertEquals(0, engine().getNoExpiredFields());
		press("IndexDatabaseButton");
		assertTrue(dialogs.waitFor("The database has been re-indexed.", 5000));
		// Only pressed; no message is checked for garbage collection.
		press("CollectGarbageButton");
	}

	@Test
	public void importToolStoresATemplateDocument() throws Exception {
		// Two answers are queued in order: first the template file path, then the name the tool is
		// stored under.
		dialogs.type(new File(dir, "Notepad.jtp").getPath());
		dialogs.type("jam.Notepad2");
		press("ImportTool");
		assertTrue(dialogs.waitFor("The tool has been imported.", 5000));
		// The template is stored in templates.jpd as a document named after the typed name.
		assertTrue(StorageManager.openDatabase("templates.jpd").documentExists("jam.Notepad2"));
	}

	/**
	 * Cast to StartTool so tests can reach its watcher map, its transparency field and handlers
	 * such as onTimer.
	 */
	static StartTool glue() {
		return (StartTool) tool.openDelegateComponent().getScriptDispatch();
	}

	@Test
	public void textCommandsSwitchRemoteActivationAndUpdateFilesOnlyInsideTheProgramFolder() throws Exception {
		// "#deactivate" from user 2 switches to RemoteOffLayout, sets the transceiver remote-off
		// and stores "0" in "_RemoteActivation_".
		arrive(im("79", "#deactivate"));
		assertEquals("RemoteOffLayout", tool.getCurrentLayout().getName());
		assertTrue(t.isRemoteOff());
		assertEquals("0", tool.getPropertyList().openPropertyAsString("_RemoteActivation_"));
		arrive(im("80", "#activate"));
		assertEquals("Layout", tool.getCurrentLayout().getName());
		assertFalse(t.isRemoteOff());
		// A command message changes the state but is not kept as a message.
		assertNull(message("#activate"));

		// an update Jana sends carries the files she has; the same message from Petr writes them here after a confirmation that names him
		File file = new File("upd.txt"), file2 = new File("upd2.txt");
		write(file, "v2");
		write(file2, "w2");
		press("SendMessageButton");
		((ComboBox) c("MessageCombo")).setText("Petr Dvorak");
		((Edit) c("MessageEdit")).setText("#update program upd.txt gone.txt upd2.txt");
		press("SendIMButton");
		Element update = queued("InstantMessage", "2.0");
		// Of the three names, gone.txt does not exist, so two attachments are counted.
		assertEquals("2", update.getElementsByTagName("Attachments").item(0).getTextContent());
		// Deleted locally so the files the update writes can be told apart from the originals.
		file.delete();
		file2.delete();
		// Rewriting the sender and sender ID makes the queued message arrive as one from user 2.
		update.setAttribute("Sender", "petr");
		update.setAttribute("SenderID2", "2.0");
		java.io.StringWriter xml = new java.io.StringWriter();
		Misc.transform2(update, xml);
		arrive(xml.toString());
		// The confirmation lists the file names and the sender's short login, and Dialogs answers
		// yes.
		assertTrue(dialogs.waitFor("'upd.txt gone.txt upd2.txt' sent by petr?", 5000));
		assertTrue(dialogs.waitFor("Updated.", 5000));
		assertEquals("v2", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		assertEquals("w2", new String(Files.readAllBytes(file2.toPath()), "UTF-8"));

		String content = update.getElementsByTagName("Attachment").item(0).getTextContent();
		// A path that leaves the working directory with "../" gets the first attachment's content;
		// it is refused with a message and nothing is written above that directory.
		arrive(im("81", "#update program ../upd.txt").replace("</InstantMessage>", "<Attachment>" + content + "</Attachment></InstantMessage>"));
		assertTrue(dialogs.waitFor("Cannot update file.", 5000));
		assertFalse(new File("../upd.txt").exists());
	}

	/** Piece order (of 2) of a delta of Petr that marks Jana's message 91 delivered, as Transceiver.postDelta splits it. */
	static String piece(int order) {
		String delta = "<Delta Special=\"1\" Telespace=\"Start space\" Tool=\"jpeer.StartTool\" ReceiverID=\"1.0\" SenderID=\"2.0\">"
				+ "<InstantMessageDelivered IMID=\"91\"/></Delta>";
		// Piece 0 holds the first 40 characters and piece 1 the rest, so joining them in order
		// gives the delta back.
		String text = order == 0 ? delta.substring(0, 40) : delta.substring(40);
		// Only "<" is escaped, which is enough for the delta text to travel as character content
		// of SmallDelta.
		return "<SmallDelta DeltaID=\"5\" NumPieces=\"2\" Order=\"" + order + "\">" + text.replace("<", "&lt;") + "</SmallDelta>";
	}

	@Test
	public void theLastPieceOfASplitDeltaJoinsThePieceKeptBeforeTheStart() throws Exception {
		Record sent = new Record();
		sent.setFieldAsString("IMID", "91");
		sent.setFieldAsString("Type", "Sent");
		sent.setFieldAsString("Text", "Split");
		engine().addRecord(sent);
		// Only piece 1 arrives here, since logOn stored piece 0 in DeltaTempEngine. A Delivered
		// record therefore shows the two pieces were joined.
		arrive(piece(1));
		assertEquals("Delivered", message("Split").openFieldAsString("Type"));
	}

	static String im(String imid, String text) {
		return "<InstantMessage IMID=\"" + imid + "\" Sender=\"petr\" SenderID2=\"2.0\"><Text>" + text + "</Text></InstantMessage>";
	}

	/** A delta of Petr (ID 2) to the Start tool, handed in as the sync clients hand received deltas in. */
	static void arrive(String content) {
		// processDelta must return true, so a delta that is not taken in fails the test.
		assertTrue(t.processDelta("<Delta Special=\"1\" Telespace=\"Start space\" Tool=\"jpeer.StartTool\" ReceiverID=\"1.0\" SenderID=\"2.0\">"
				+ content + "</Delta>"));
	}

	/** The content of a delta queued on path A (jpeer.SyncClient's Deltas) for the receiver, taken off the queue. */
	static Element queued(String name, String receiverID) throws Exception {
		RecordSetEngine deltas = (RecordSetEngine) uit.getStartTelespace().getToolContainer().openTool("jpeer.SyncClient")
				.getComponentContainer().openComponentByName("Deltas");
		// Up to 100 scans 50 ms apart (about five seconds), since posting threads may still be
		// writing.
		for (int i = 0; i < 100; i++) {
			synchronized (deltas) { // as DeltaTransfer reads it: the post threads write a record under this lock
				for (RecordEnum e = deltas.openRecordEnum(); e.hasMore();) {
					Record r = e.openNext();
					// Records without a Special field are ordinary deltas and are skipped.
					if (!r.hasField("Special")) continue;
					Element content = r.openFieldAsElement("SpecialElement");
					if (content.getNodeName().equals(name) && r.openFieldAsString("ReceiverID").equals(receiverID)) {
						// Taken off the queue so a later lookup cannot match the same delta.
						deltas.removeRecord(r.getRecordID(), false);
						return content;
					}
				}
			}
			Thread.sleep(50);
		}
		// On time-out, every queued SpecialElement is listed in the failure message.
		StringBuffer all = new StringBuffer();
		for (RecordEnum e = deltas.openRecordEnum(); e.hasMore();)
			all.append(e.openNext().openFieldAsString("SpecialElement")).append('\n');
		throw new AssertionError("no " + name + " queued for " + receiverID + " in\n" + all);
	}

	static RecordSetEngine engine() {
		return (RecordSetEngine) c("MessageEngine");
	}

	/**
	 * Returns the first record whose Text equals the given text, or null if none does.
	 */
	static Record message(String text) {
		for (RecordEnum e = engine().openRecordEnum(); e.hasMore();) {
			Record r = e.openNext();
			if (text.equals(r.openFieldAsString("Text"))) return r;
		}
		return null;
	}

	/**
	 * For example, names "Type Sender" on a sent message give "Sent" and the short login, joined
	 * by one space.
	 */
	static String fields(Record r, String names) {
		StringBuffer b = new StringBuffer();
		for (String n : names.split(" "))
			b.append(b.length() == 0 ? "" : " ").append(r.openFieldAsString(n));
		return b.toString();
	}

	/**
	 * doClick runs the button's listeners on the calling thread before it returns.
	 */
	static void press(String button) {
		((JButton) ((Button) c(button)).getUIComponent().getComponent()).doClick();
	}

	/** As a person presses it (the tree of components changes its look on the event thread). */
	static void pressOnEventThread(final String button) throws Exception {
		// invokeAndWait blocks until the press has run on the event thread.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() { press(button); }
		});
	}

	/**
	 * Looks up a Start tool component by name; every helper above goes through here.
	 */
	static Component c(String name) {
		return tool.getComponentContainer().openComponentByName(name);
	}
}
