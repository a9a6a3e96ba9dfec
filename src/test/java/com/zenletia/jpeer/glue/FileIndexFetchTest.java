package com.zenletia.jpeer.glue;

import static com.zenletia.jpeer.TestTransceiver.write;
import static com.zenletia.jpeer.glue.ToolManagerTest.tail;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenletia.jpeer.Contact;
import com.zenletia.jpeer.DataViewer;
import com.zenletia.jpeer.Delta;
import com.zenletia.jpeer.Dialogs;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.Identification;
import com.zenletia.jpeer.ListBox;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.TelespaceMember;
import com.zenletia.jpeer.TestTransceiver;
import com.zenletia.jpeer.Tool;
import com.zenletia.jpeer.UITransceiver;
import com.zenletia.jpeer.VCard;
import com.zenletia.jpeer.glue.ToolManagerTest.Peer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Two members and the File index: Jana (this JVM) creates the space "Media" with the Start tool,
 * adds File index with its Tool manager and invites Petr (a child JVM) by an invitation file.
 * The deltas each peer sends to the other are carried as files in a folder both know.
 */
public class FileIndexFetchTest {
	static Dialogs dialogs;

	static Dispatch glue(Peer p, String space, String tool) {
		return p.getTelespace(space).getToolContainer().openTool(tool).openDelegateComponent().getScriptDispatch();
	}

	@Test
	public void petrFetchesAFileOfTheSpacesCreator() throws Exception {
		Peer jana = Peer.logOn(TestTransceiver.newDataDir(), "1", "jana", "Jana Novak");
		dialogs = Dialogs.start(JOptionPane.YES_OPTION);
		UITransceiver uit = new UITransceiver(jana, true);
		jana.setUITransceiver(uit);
		uit.getStartTelespace().show();
		dialogs.type("Media");
		glue(jana, "Start space", "jpeer.StartTool").onClick("CreateSpace");
		assertTrue(dialogs.waitFor("The telespace has been created.", 5000));

		jana.getTelespace("Media").show();
		Dispatch manager = glue(jana, "Media", "jpeer.ToolManager");
		final JList offered = (JList) ((ListBox) manager.getTool().getComponentContainer().openComponentByName("OtherToolsList"))
				.getUIComponent().getJComponent();
		SwingUtilities.invokeAndWait(() -> offered.setSelectedValue("File index", false));
		dialogs.type("File index");
		manager.onClick("AddToolButton");
		File work = Files.createTempDirectory("petr").toFile();
		dialogs.type(new File(work, "invitation.xml").getPath());
		manager.onClick("InviteFileButton");
		File picture = new File(work, "picture.txt");
		write(picture, "Jana's file");
		dialogs.type(picture.getPath());
		glue(jana, "Media", "jam.FileIndex").onClick("AddFileButton");

		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dbasedir=" + TestTransceiver.SHIPPED_DATA.getAbsoluteFile().getParent(), "-cp",
				System.getProperty("java.class.path"), FileIndexFetchTest.class.getName(), work.getPath());
		pb.directory(work).redirectErrorStream(true).redirectOutput(new File(work, "out.txt"));
		Process p = pb.start();
		try {
			jana.takeIn(new File(work, "accepted.xml"));
			// the tool and the member list go to Petr, and the record as a sync carries it
			RecordSetEngine files = (RecordSetEngine) jana.getTelespace("Media").getToolContainer().openTool("jam.FileIndex")
					.getComponentContainer().openComponentByName("FileRecordSet");
			files.postDelta(new Delta(files, files.openRecordEnum().openNext().getRecordID(), RecordSetEngine.Added),
					new TelespaceMember(new Contact(new VCard(new Identification("Petr Dvorak"))), new Double(2)));
			jana.handOver("Media", "2.0", new File(work, "deltas.xml"));
			jana.takeIn(new File(work, "request.xml"));
			jana.handOver("Media", "2.0", new File(work, "response.xml"));
			assertTrue(p.waitFor(90, TimeUnit.SECONDS));
			assertEquals(tail(work), 0, p.exitValue());
		} finally {
			p.destroy();
		}
		assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(new File(work, "fetched.txt").toPath()));

		// Jana sends only a file of her index: a request naming another local file is not even put to her.
		File other = new File(work, "other.txt");
		write(other, "Jana's own");
		assertTrue(jana.processDelta(request(other.getPath())));
		assertNull(jana.sent("FetchResponse", "Media"));
		assertFalse(dialogs.messages.toString(), dialogs.messages.toString().contains(other.getPath()));
		assertTrue(jana.processDelta(request(picture.getPath())));
		assertEquals(picture.getPath(), ((Element) jana.sent("FetchResponse", "Media").getFirstChild()).getAttribute("FileName"));
	}

	/** Petr's request for the file, as it arrives at Jana. */
	static String request(String path) {
		return "<Delta SenderID=\"2.0\" ReceiverID=\"1.0\" Telespace=\"Media\" Tool=\"jam.FileIndex\" Special=\"1\">"
				+ "<FetchRequest SenderID=\"2.0\" Sender=\"Petr Dvorak\" ShortName=\"x.txt\" FileName=\"" + path + "\"/></Delta>";
	}

	/**
	 * Petr (ID 2) on a data folder of his own: accepts the invitation in args[0], takes in Jana's
	 * deltas, fetches the file she added and saves it as args[0]/fetched.txt. Exits 0 once saved.
	 */
	public static void main(String[] args) throws Exception {
		File work = new File(args[0]);
		File data = TestTransceiver.newDataDir();
		File spaces = new File(data, "telespaces.jpd");
		write(spaces, new String(Files.readAllBytes(spaces.toPath()), "UTF-8").replace("Member ID=\"1.0\"", "Member ID=\"2.0\""));
		Peer petr = Peer.logOn(data, "2", "petr", "Petr Dvorak");
		dialogs = Dialogs.start(JOptionPane.YES_OPTION);
		dialogs.type(new File(work, "invitation.xml").getPath());
		StartTool start = (StartTool) glue(petr, "Start space", "jpeer.StartTool");
		// The Start tool's screen is not built: building it starts the sync client and the delta server.
		start.uiInitialized = true;
		start.onClick("InjectButton");
		petr.handOver("Media", "1.0", new File(work, "accepted.xml"));
		// Jana's tool, member list and record arrive before Petr opens the space
		petr.takeIn(new File(work, "deltas.xml"));
		petr.getTelespace("Media").show();

		Tool index = petr.getTelespace("Media").getToolContainer().openTool("jam.FileIndex");
		final JTable table = (JTable) ((DataViewer) index.getComponentContainer().openComponentByName("FileViewer")).getUIComponent().getJComponent();
		SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(0, 0));
		index.openDelegateComponent().getScriptDispatch().onClick("FetchFileButton");
		petr.handOver("Media", "1.0", new File(work, "request.xml"));
		dialogs.type(new File(work, "fetched.txt").getPath());
		petr.takeIn(new File(work, "response.xml"));
		boolean saved = dialogs.waitFor("The file has been saved.", 10000);
		System.out.println(dialogs.messages);
		System.exit(saved ? 0 : 1);
	}
}
