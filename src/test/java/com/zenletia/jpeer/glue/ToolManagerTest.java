/*
 * Tests a space's Tool manager glue for user 1. Before the Peer logs on, logOn fills a temp data
 * folder with twelve space files, two tool templates and an accounts file. Peer replaces postDelta
 * so outgoing deltas are kept in a list instead of queued. Tests read that list with sent, clear
 * it, or write part of it to a file with handOver, and deltas come in through processDelta or
 * takeIn. Most tests use a space of their own because they change its tools, members or records;
 * Crew and Sync are each shared by two tests. main runs user 3 in a child JVM that accepts an
 * invitation file and reports what it sees in a properties file.
 */
package com.zenletia.jpeer.glue;

import static com.zenletia.jpeer.TestTransceiver.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenletia.jpeer.Button;
import com.zenletia.jpeer.ComboBox;
import com.zenletia.jpeer.Delta;
import com.zenletia.jpeer.Dialogs;
import com.zenletia.jpeer.ListBox;
import com.zenletia.jpeer.Misc;
import com.zenletia.jpeer.Password;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.StorageManager;
import com.zenletia.jpeer.Telespace;
import com.zenletia.jpeer.TestTransceiver;
import com.zenletia.jpeer.XMLDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Tool manager of a space, logged on behind the login check as user 1 ("jana") with spaces of
 * its own written as .jts files and a small tool file test.Notes in the temp data folder.
 */
public class ToolManagerTest {
	/**
	 * A minimal tool template: a record engine Data, an edit Text, and a default layout whose
	 * one-cell table shows Text.
	 */
	static final String NOTES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<Tool Name=\"test.Notes\" ListName=\"Notes\"><ToolTemplate><ComponentGroup>"
			+ "<Component Name=\"Data\" Type=\"RecordSetEngine\"/><Component Name=\"Text\" Type=\"Edit\"/>"
			+ "<Component Name=\"Layout\" Type=\"Layout\" Default=\"1\"><PropertyList><Property Name=\"Layout\">"
			+ "<PropertyValue><TABLE><TR><TD>Text</TD></TR></TABLE></PropertyValue></Property></PropertyList></Component>"
			+ "</ComponentGroup></ToolTemplate></Tool>\n";
	/**
	 * The entry a space file lists for test.Notes. With no Alias attribute, the tool name serves
	 * as its alias.
	 */
	static final String NOTES_TOOL = "<Tool Name=\"test.Notes\" DisplayName=\"Notes\"/>";
	/**
	 * User 1 written with the short login as FullName and ID "1.0", the form CreateSpace uses for
	 * the creator.
	 */
	static final String JANA = "<Member ID=\"1.0\" FullName=\"jana\"/>";
	static final String PETR = "<Member ID=\"2.0\" FullName=\"Petr Svoboda\"/>"; // as the Tool manager writes other members

	static File dir;
	static Peer peer;
	static Dialogs answers;

	/** A logged-on user whose outgoing deltas are kept here, as the transceiver writes them, instead of queued for the sync server. */
	public static class Peer extends TestTransceiver {
		/**
		 * Delta elements in posting order, shared by test and posting threads and therefore always
		 * used under its own lock.
		 */
		final List sent = new ArrayList();

		Peer(String user) {
			super(user, "127.0.0.1", 0);
		}

		/**
		 * respond and canBeChunked are ignored. SenderID is set from this member's ID, for example
		 * "1.0" for user 1, so a receiving process sees who sent the delta.
		 */
		public void postDelta(Delta delta, boolean respond, boolean canBeChunked) {
			Element e = delta.getXMLElement(null);
			e.setAttribute("SenderID", getTelespaceMember().getID().toString());
			synchronized (sent) {
				sent.add(e);
			}
		}

		/**
		 * Order matters: config and data path come first, then the user is set, and only then is
		 * the transceiver built. The data path gets a trailing separator because callers such as
		 * spaceFile append file names to it.
		 */
		static Peer logOn(File dir, String id, String shortName, String fullName) throws Exception {
			TestTransceiver.writeConfig(0);
			StorageManager.setDataPath(dir.getAbsolutePath() + File.separator);
			TestTransceiver.setUser(id, shortName, fullName);
			Peer p = new Peer(shortName);
			p.uiUsed = true; // as the client logs on
			return p;
		}

		/**
		 * The deltas of the space sent to the receiver since the last hand-over, written to the file
		 * for the peer in another process.
		 */
		void handOver(String space, String receiverID, File f) throws Exception {
			// Only deltas of the given space for that receiver are written, yet the whole list is
			// cleared, so anything else sent since the last hand-over is dropped.
			StringBuffer b = new StringBuffer("<Deltas>");
			synchronized (sent) {
				for (int i = 0; i < sent.size(); i++) {
					Element d = (Element) sent.get(i);
					if (d.getAttribute("Telespace").equals(space) && d.getAttribute("ReceiverID").equals(receiverID)) b.append(xml(d));
				}
				sent.clear();
			}
			// Written under a temporary name and then renamed, so a takeIn on the other side,
			// which waits only for the file to exist, never reads it half written.
			File tmp = new File(f.getPath() + ".tmp");
			write(tmp, b.append("</Deltas>").toString());
			tmp.renameTo(f);
		}

		/** Waits for the file of the other process and takes in its deltas, as a sync client hands received deltas in. */
		void takeIn(File f) throws Exception {
			// Waits up to 600 times 100 ms, one minute; if the file is still missing, reading it
			// fails.
			for (int i = 0; i < 600 && !f.exists(); i++) Thread.sleep(100);
			NodeList l = read(f).getElementsByTagName("Delta");
			// Each Delta element is turned back into text and handed in one by one, as a sync
			// client would hand them in.
			for (int i = 0; i < l.getLength(); i++) processDelta(xml((Element) l.item(i)));
		}

		/** The content of the last delta sent for the space whose content is named so. */
		Element sent(String name, String space) {
			synchronized (sent) {
				// Scans newest first and returns the whole Delta element. Its first child must be
				// an element holding the named content.
				for (int i = sent.size() - 1; i >= 0; i--) {
					Element d = (Element) sent.get(i);
					if (d.getAttribute("Telespace").equals(space) && ((Element) d.getFirstChild()).getNodeName().equals(name))
						return d;
				}
			}
			return null;
		}
	}

	@BeforeClass
	public static void logOn() throws Exception {
		// newDataDir gives this class a fresh folder, and the files below go into it before the
		// logon.
		dir = TestTransceiver.newDataDir();
		write(new File(dir, "test.Notes.jtp"), NOTES);
		// a tool with the engine Data of test.Notes and one test.Notes lacks
		write(new File(dir, "test.Memo.jtp"), NOTES.replace("test.Notes", "test.Memo").replace("<Component Name=\"Data\" Type=\"RecordSetEngine\"/>",
				"<Component Name=\"Data\" Type=\"RecordSetEngine\"/><Component Name=\"Extra\" Type=\"RecordSetEngine\"/>"));
		// The only account is user 3, who belongs to none of these spaces and so can be invited.
		write(new File(dir, "accounts.jpd"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Documents><Document Name=\"Accounts\">"
				+ "<Accounts><Account FullName=\"Eva Dvorak\" LoginName=\"eva\" Password=\"x\" ID=\"3\"/></Accounts></Document></Documents>\n");
		// Spaces that list member 2 give the Tool manager a receiver, 2.0, for the deltas it
		// sends.
		space("Team", "", JANA + PETR);
		space("Archive", NOTES_TOOL, JANA + PETR);
		space("Source", NOTES_TOOL, JANA);
		space("Copy", NOTES_TOOL, JANA);
		space("Load", NOTES_TOOL, JANA);
		space("Readers", "", JANA + PETR);
		space("Sync", NOTES_TOOL, JANA + PETR);
		space("Members", NOTES_TOOL, JANA + PETR);
		space("Crew", NOTES_TOOL, JANA + PETR);
		space("Invite", NOTES_TOOL, JANA + PETR);
		space("Memos", "<Tool Name=\"test.Memo\" DisplayName=\"Memo\"/>", JANA);
		space("Aliases", "", JANA + PETR);
		peer = Peer.logOn(dir, "1", "jana", "Jana Novak");
		answers = Dialogs.start(JOptionPane.YES_OPTION);
		Record r = new Record();
		r.setFieldAsString("Title", "Agenda");
		// A record titled Agenda goes into the Data engines of Source and Sync, and one titled
		// Minutes into Memos, for the export, load and sync tests.
		engine("Source", "test.Notes", "Data").addRecord(r);
		engine("Sync", "test.Notes", "Data").addRecord(r);
		r = new Record();
		r.setFieldAsString("Title", "Minutes");
		engine("Memos", "test.Memo", "Data").addRecord(r);
	}

	/** A space of user 1 as StartTool's CreateSpace writes it, with the Tool manager and the given tools. */
	static void space(String name, String tools, String members) throws Exception {
		write(new File(dir, name + "$jana.jts"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Space Name=\"" + name
				+ "\" FileName=\"" + name + "$jana.jts\" CreatedBy=\"jana\"><Tools>"
				+ "<Tool Name=\"jpeer.ToolManager\" DisplayName=\"Tool manager\"/>" + tools + "</Tools><Members>" + members
				+ "</Members></Space>\n");
	}

	/**
	 * Reads the file as UTF-8 and closes the reader once it is parsed.
	 */
	static Element read(File f) throws Exception {
		Reader r = new InputStreamReader(new FileInputStream(f), "UTF-8");
		Element e = XMLDocument.createElementFromReader(r);
		r.close();
		return e;
	}

	/**
	 * Searches all descendants with the tag name and returns the first whose attribute equals the
	 * value, or null.
	 */
	static Element child(Element parent, String name, String attribute, String value) {
		NodeList l = parent.getElementsByTagName(name);
		for (int i = 0; i < l.getLength(); i++)
			if (((Element) l.item(i)).getAttribute(attribute).equals(value)) return (Element) l.item(i);
		return null;
	}

	/**
	 * The data path ends in a separator, so appending the space's file name gives its .jts file.
	 */
	static Element spaceFile(String space) throws Exception {
		return read(new File(StorageManager.getDataPath() + peer.getTelespace(space).getFileName()));
	}

	static RecordSetEngine engine(String space, String tool, String name) {
		return (RecordSetEngine) peer.getTelespace(space).getToolContainer().openTool(tool).getComponentContainer()
				.openComponentByName(name);
	}

	/**
	 * The Title of each record, in the engine's enumeration order; for example "[Agenda]" for
	 * Load's Data after one load.
	 */
	static List titles(RecordSetEngine engine) {
		List l = new ArrayList();
		for (RecordEnum e = engine.openRecordEnum(); e.hasMore();) l.add(e.openNext().openFieldAsString("Title"));
		return l;
	}

	/** The space shown as the client shows it, and its Tool manager's glue. */
	static ToolManager show(String space) {
		Telespace s = peer.getTelespace(space);
		s.show();
		return (ToolManager) s.getToolContainer().openTool("jpeer.ToolManager").openDelegateComponent().getScriptDispatch();
	}

	static com.zenletia.jpeer.Component component(ToolManager tm, String name) {
		return tm.getTool().getComponentContainer().openComponentByName(name);
	}

	static void click(ToolManager tm, String button) {
		((Button) component(tm, button)).doClick();
	}

	/**
	 * The selection is set on the event thread and the call waits for it; false means no
	 * scrolling.
	 */
	static void select(ToolManager tm, String list, final String label) throws Exception {
		final JList j = (JList) ((ListBox) component(tm, list)).getUIComponent().getJComponent();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				j.setSelectedValue(label, false);
			}
		});
	}

	static boolean enabled(ToolManager tm, String button) {
		return ((Button) component(tm, button)).getUIComponent().getComponent().isEnabled();
	}

	/**
	 * Index of the tab with that title in the space's tabbed pane, or -1 if there is none.
	 */
	static int tab(String space, String title) {
		return peer.getTelespace(space).getUITelespace().tabbed.indexOfTab(title);
	}

	static String xml(Element e) {
		StringWriter w = new StringWriter();
		Misc.transform2(e, w);
		return w.toString();
	}

	/** A delta from user 2 to user 1 for a space's Tool manager, as the transceiver writes it. */
	static String fromPetr(String space, String content) {
		return "<Delta Special=\"1\" Tool=\"jpeer.ToolManager\" Telespace=\"" + space
				+ "\" ReceiverID=\"1.0\" SenderID=\"2.0\">" + content + "</Delta>";
	}

	@Test
	public void addedToolJoinsTheSpaceFileItsToolsAndTabs() throws Exception {
		ToolManager tm = show("Team");
		// The answer queued next is the display name the add prompt asks for.
		select(tm, "OtherToolsList", "Notes");
		answers.type("Minutes");
		click(tm, "AddToolButton");

		Element tool = child(spaceFile("Team"), "Tool", "Name", "test.Notes");
		assertEquals("Minutes", tool.getAttribute("DisplayName"));
		// The first copy of a tool in a space takes its own name as alias.
		assertEquals("test.Notes", tool.getAttribute("Alias"));
		Telespace team = peer.getTelespace("Team");
		assertNotNull(team.getToolContainer().openTool("test.Notes").getComponentContainer().openComponentByName("Data"));
		assertTrue(tab("Team", "Minutes") >= 0);
		select(tm, "ToolList", "Minutes");
		// The list shows display names, while its selection text is the alias.
		assertEquals("test.Notes", ((ListBox) component(tm, "ToolList")).getSelectionText());
		Element added = peer.sent("AddedTool", "Team");
		// 2.0 is the only other member of Team.
		assertEquals("2.0", added.getAttribute("ReceiverID"));
		assertEquals("test.Notes", ((Element) added.getFirstChild()).getAttribute("Alias"));

		// The same tool once more gets an alias of its own.
		answers.type("Minutes 2");
		// A second copy gets an alias that starts with the tool name but differs from it, and the
		// tool opens under that alias.
		click(tm, "AddToolButton");
		String alias = child(spaceFile("Team"), "Tool", "DisplayName", "Minutes 2").getAttribute("Alias");
		assertTrue(alias.startsWith("test.Notes") && !alias.equals("test.Notes"));
		assertNotNull(team.getToolContainer().openTool(alias));
	}

	@Test
	public void removedToolLeavesTheSpaceFileItsToolsAndTabs() throws Exception {
		ToolManager tm = show("Archive"); // its test.Notes is written without an Alias
		assertTrue(tab("Archive", "Notes") >= 0);
		select(tm, "ToolList", "Notes");
		click(tm, "RemoveToolButton");

		// The removed tool is gone from the file, the tool container and the tabs, and RemovedTool
		// names its alias and display name.
		assertNull(child(spaceFile("Archive"), "Tool", "Name", "test.Notes"));
		assertNull(peer.getTelespace("Archive").getToolContainer().openTool("test.Notes"));
		assertEquals(-1, tab("Archive", "Notes"));
		Element removed = (Element) peer.sent("RemovedTool", "Archive").getFirstChild();
		assertEquals("test.Notes", removed.getAttribute("Alias"));
		assertEquals("Notes", removed.getAttribute("DisplayName"));
	}

	@Test
	public void exportedToolDataImportsIntoAnotherSpace() throws Exception {
		ToolManager source = show("Source");
		File file = new File(Files.createTempDirectory("export").toFile(), "notes.xml");
		select(source, "ToolList", "Notes");
		// The queued path answers the export file prompt.
		answers.type(file.getPath());
		click(source, "ExportXMLDataButton");
		assertTrue(answers.waitFor("Content exported", 5000));
		Element data = read(file);
		assertEquals("ToolData", data.getNodeName());
		assertEquals("test.Notes", data.getAttribute("Name"));
		// Exactly one record sits under the Data engine's Records: the Agenda record added in
		// logOn.
		assertEquals(1, child(data, "Records", "EngineName", "Data").getElementsByTagName("Record").getLength());

		ToolManager copy = show("Copy");
		answers.type(file.getPath());
		click(copy, "ImportXMLDataButton");
		assertTrue(answers.waitFor("Content imported", 5000));
		RecordSetEngine target = engine("Copy", "test.Notes", "Data");
		assertEquals("[Agenda]", titles(target).toString());
		// The import keeps the source record's ID.
		assertEquals(engine("Source", "test.Notes", "Data").openRecordEnum().openNext().getRecordID(),
				target.openRecordEnum().openNext().getRecordID());
	}

	@Test
	public void loadDataCopiesTheRecordsOfAToolOfAnotherSpace() throws Exception {
		ToolManager tm = show("Load");
		// ImportDataButton opens the source and target combos; source entries read "space:display
		// name".
		click(tm, "ImportDataButton");
		((ComboBox) component(tm, "SourceToolCombo")).setSelectionText("Source:Notes");
		((ComboBox) component(tm, "TargetToolCombo")).setSelectionText("Notes");
		click(tm, "LoadDataButton");
		assertEquals("[Agenda]", titles(engine("Load", "test.Notes", "Data")).toString());

		// from a tool with an engine the target tool lacks, the engines it has
		((ComboBox) component(tm, "SourceToolCombo")).setSelectionText("Memos:Memo");
		// The Memos tool has Data and Extra, and loading into test.Notes fills the Data engine the
		// target has, so Minutes joins Agenda.
		click(tm, "LoadDataButton");
		assertTrue(titles(engine("Load", "test.Notes", "Data")).contains("Minutes"));
	}

	@Test
	public void aToolManagerWithoutASpaceOpensInAWindow() throws Exception {
		com.zenletia.jpeer.Window w = new com.zenletia.jpeer.Window("jpeer.ToolManager", "Tool manager", null, peer, 0, 0, 250, 150, 1.0, false);
		// Built with no space, the tool reports null as its telespace.
		assertNull(w.getTool().getTelespace());
		w.dispose();
	}

	@Test
	public void roleComesFromAccessControlAndOnlyAManagerKeepsItsButtons() throws Exception {
		Record r = new Record();
		r.setFieldAsDouble("MemberID", new Double(1));
		r.setFieldAsString("Role", "Reader");
		// An AccessControl record gives member 1 the Reader role before the space is shown.
		engine("Readers", "jpeer.ToolManager", "AccessControl").addRecord(r);
		ToolManager readers = show("Readers");
		assertEquals("Reader", peer.getTelespace("Readers").getRole());
		// A Reader gets none of the three buttons.
		assertFalse(enabled(readers, "SyncButton") || enabled(readers, "ACLButton") || enabled(readers, "ImportDataButton"));

		// In a space of its own the creator is Manager, and keeps it in AccessControl.
		ToolManager crew = show("Crew");
		assertEquals("Manager", peer.getTelespace("Crew").getRole());
		assertTrue(enabled(crew, "SyncButton") && enabled(crew, "ACLButton") && enabled(crew, "ImportDataButton"));
		// The first AccessControl record of Crew is member 1 as Manager, written when the space
		// was shown.
		Record mine = engine("Crew", "jpeer.ToolManager", "AccessControl").openRecordEnum().openNext();
		assertEquals(new Double(1), mine.openFieldAsDouble("MemberID"));
		assertEquals("Manager", mine.openFieldAsString("Role"));
	}

	@Test
	public void aclRadiosShowAndSetAMembersRole() throws Exception {
		final ToolManager tm = show("Sync");
		// ACLButton switches to Layout3.
		click(tm, "ACLButton");
		assertEquals("Layout3", tm.getTool().getCurrentLayout().getName());
		select(tm, "ACLList", "Petr Svoboda");
		// The list's glue handler is called after the selection to set the role radios.
		tm.onClick("ACLList");
		Button reader = (Button) component(tm, "ReaderButton");
		assertTrue(reader.isChecked());
		assertEquals("Unknown", reader.getLabel());

		// The Editor radio is clicked on the event thread, and its handler stores the role.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((javax.swing.AbstractButton) component(tm, "EditorButton").getUIComponent().getComponent()).doClick();
			}
		});
		// found reflects the last record for member 2, so a later record with another role would
		// fail the check.
		boolean found = false;
		for (RecordEnum e = engine("Sync", "jpeer.ToolManager", "AccessControl").openRecordEnum(); e.hasMore();) {
			Record r = e.openNext();
			if (r.openFieldAsDouble("MemberID").equals(new Double(2))) found = r.openFieldAsString("Role").equals("Editor");
		}
		assertTrue(found);
		select(tm, "ACLList", "jana");
		tm.onClick("ACLList");
		// The creator shows as Manager.
		assertTrue(((Button) component(tm, "ManagerButton")).isChecked());
		click(tm, "CancelACLButton");
		assertEquals("Layout", tm.getTool().getCurrentLayout().getName());
	}

	static int deltasFor(String recipient) throws Exception {
		// Counts the rows queued for one recipient in the deltas table of the engines' common JDBC
		// connection. Closing the statement also closes its result set.
		PreparedStatement st = RecordSetEngine.getCommonConnection().prepareStatement("SELECT COUNT(*) FROM deltas WHERE recipient = ?");
		st.setString(1, recipient);
		ResultSet rs = st.executeQuery();
		rs.next();
		int n = rs.getInt(1);
		st.close();
		return n;
	}

	@Test
	public void sendAllAndGetAllSyncAToolWithAMember() throws Exception {
		ToolManager tm = show("Sync");
		click(tm, "SyncButton");
		select(tm, "MemberList", "Petr Svoboda");
		select(tm, "ToolList", "Notes");
		// Baseline, since earlier tests may already have queued deltas for 2.0.
		int queued = deltasFor("2.0");
		click(tm, "SendAllButton");
		Element sync = peer.sent("SyncTool", "Sync");
		assertEquals("2.0", sync.getAttribute("ReceiverID"));
		assertEquals("test.Notes", ((Element) sync.getFirstChild()).getAttribute("ToolName"));
		assertTrue(deltasFor("2.0") > queued); // the record's fields, queued for the member

		click(tm, "GetAllButton");
		// GetAllButton asks for a confirmation that names the member, and Dialogs answers yes.
		assertTrue(answers.waitFor("Send to Petr Svoboda", 5000));
		Element get = (Element) peer.sent("SyncGetRequest", "Sync").getFirstChild();
		// Member holds the requester's own ID, the member the tool is to be sent to.
		assertEquals("1.0", get.getAttribute("Member"));
		assertEquals("test.Notes", get.getAttribute("Tool"));

		// A member's request is answered with the tool.
		peer.sent.clear();
		// The list was cleared first, so the SyncTool found is the answer to this request, not the
		// one SendAll posted.
		assertTrue(peer.processDelta(fromPetr("Sync", "<SyncGetRequest Member=\"2.0\" Tool=\"test.Notes\"/>")));
		assertNotNull(peer.sent("SyncTool", "Sync"));
	}

	@Test
	public void inviteAndUninviteTellTheMembers() throws Exception {
		ToolManager tm = show("Crew");
		// User 3 has an account but is not a member, so it is offered here.
		select(tm, "OtherMembersList", "Eva Dvorak");
		click(tm, "InviteButton");
		assertTrue(answers.waitFor("The user has been invited", 5000));
		Element d = peer.sent("SpaceInvitation", "Crew");
		assertEquals("3.0", d.getAttribute("ReceiverID"));
		Element invitation = (Element) d.getFirstChild();
		// CC is Password.etps of the space name and the creator's short login.
		assertEquals(Password.etps("Crew", "jana"), invitation.getAttribute("CC"));

		select(tm, "MemberList", "Petr Svoboda");
		click(tm, "UninviteButton");
		// Uninviting removes the member from the file and sends RemovedMember with its ID.
		assertNull(child(spaceFile("Crew"), "Member", "ID", "2.0"));
		assertEquals("2.0", ((Element) peer.sent("RemovedMember", "Crew").getFirstChild()).getAttribute("ID"));
	}

	@Test
	public void removedToolAndMemberFromAnotherMemberChangeTheSpace() throws Exception {
		show("Members");
		// A RemovedTool delta from member 2 removes the tool from the file, the container and the
		// tabs; the space is shown first so the tab can be checked.
		assertTrue(peer.processDelta(fromPetr("Members",
				"<RemovedTool Telespace=\"Members\" Alias=\"test.Notes\" DisplayName=\"Notes\"/>")));
		assertNull(child(spaceFile("Members"), "Tool", "Name", "test.Notes"));
		assertNull(peer.getTelespace("Members").getToolContainer().openTool("test.Notes"));
		assertEquals(-1, tab("Members", "Notes"));

		assertTrue(peer.processDelta(fromPetr("Members", "<RemovedMember Telespace=\"Members\" FullName=\"Petr Svoboda\" ID=\"2.0\"/>")));
		assertNull(child(spaceFile("Members"), "Member", "ID", "2.0"));
	}

	@Test
	public void toolAddedByAnotherMemberUnderAnAliasIsAskedForByItsAlias() throws Exception {
		// The alias test.Notes7 differs from the tool name.
		assertTrue(peer.processDelta(fromPetr("Aliases", "<AddedTool Telespace=\"Aliases\" ToolName=\"test.Notes\" Alias=\"test.Notes7\" "
				+ "DisplayName=\"Minutes\" MySender=\"Petr Svoboda\" MySenderID=\"2.0\"/>")));
		// The tool opens under the alias, and the SyncGetRequest sent back to member 2 asks for
		// its data by that alias.
		assertNotNull(peer.getTelespace("Aliases").getToolContainer().openTool("test.Notes7"));
		Element get = peer.sent("SyncGetRequest", "Aliases");
		assertEquals("2.0", get.getAttribute("ReceiverID"));
		assertEquals("test.Notes7", ((Element) get.getFirstChild()).getAttribute("Tool"));
	}

	@Test
	public void invitationFileOpensTheSpaceInASecondDataDirAndBringsItsTools() throws Exception {
		ToolManager tm = show("Invite");
		File work = Files.createTempDirectory("peer3").toFile();
		File invitation = new File(work, "invitation.xml");
		answers.type(invitation.getPath());
		click(tm, "InviteFileButton");
		assertTrue(answers.waitFor("The file has been created", 5000));
		Element inv = read(invitation);
		assertEquals("SpaceInvitation", inv.getNodeName());
		assertEquals("Invite", inv.getAttribute("Telespace"));

		// The child JVM gets basedir from the shipped data folder's parent, plus this JVM's
		// classpath. Its arguments are the invitation file and the work folder.
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dbasedir=" + TestTransceiver.SHIPPED_DATA.getAbsoluteFile().getParent(), "-cp",
				System.getProperty("java.class.path"), ToolManagerTest.class.getName(), invitation.getPath(), work.getPath());
		// The working directory is the work folder, and merged output goes to out.txt, which tail
		// reads for failure messages.
		pb.directory(work).redirectErrorStream(true).redirectOutput(new File(work, "out.txt"));
		Process p = pb.start();
		try {
			File accepted = new File(work, "accepted.xml");
			// Waits up to a minute for the acceptance, stopping early if the child has died.
			for (int i = 0; i < 600 && !accepted.exists() && p.isAlive(); i++) Thread.sleep(100);
			assertTrue("second peer: " + tail(work), accepted.exists());
			// Cleared so handOver writes only the deltas sent in answer to the acceptance.
			peer.sent.clear();
			assertTrue(peer.processDelta(new String(Files.readAllBytes(accepted.toPath()), "UTF-8")));
			// Processing the acceptance adds member 3.0 to the space file.
			assertNotNull(child(spaceFile("Invite"), "Member", "ID", "3.0"));
			// Writes those deltas for 3.0 to deltas.xml, which the child's takeIn is waiting for.
			peer.handOver("Invite", "3.0", new File(work, "deltas.xml"));
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		} finally {
			// destroy also runs after a failed assertion, so the child does not outlive the test.
			p.destroy();
		}
		Properties result = new Properties();
		File rf = new File(work, "result.properties");
		assertTrue("second peer: " + tail(work), rf.exists());
		result.load(new FileInputStream(rf));
		assertEquals("jana", result.getProperty("invitedBy"));
		// The invited member is a Reader, so its sync button is disabled.
		assertEquals("Reader", result.getProperty("role"));
		assertEquals("false", result.getProperty("syncButton"));
		assertEquals("Notes", result.getProperty("toolInSpaceFile"));
		assertEquals("true", result.getProperty("toolHasItsComponents"));
		assertEquals("true", result.getProperty("tab"));
	}

	/**
	 * The last 3000 characters of the child's output, or "no output" if it wrote no file.
	 */
	static String tail(File work) throws Exception {
		File f = new File(work, "out.txt");
		if (!f.exists()) return "no output";
		String s = new String(Files.readAllBytes(f.toPath()), "UTF-8");
		return s.substring(Math.max(0, s.length() - 3000));
	}

	/**
	 * The second peer, user 3 ("Eva Dvorak") on a data folder of its own: accepts the invitation in
	 * args[0] with the Start tool's InjectButton, writes the acceptance it sends to args[1]/accepted.xml,
	 * processes the deltas the inviter writes to args[1]/deltas.xml, shows the space and writes what it
	 * sees to args[1]/result.properties.
	 */
	public static void main(String[] args) throws Exception {
		// args[0] is the invitation file and args[1] the work folder both processes share.
		File work = new File(args[1]);
		File data = TestTransceiver.newDataDir();
		// The template is written into the child's folder too, so the tool named by the inviter's
		// deltas can be built.
		write(new File(data, "test.Notes.jtp"), NOTES);
		File spaces = new File(data, "telespaces.jpd"); // user 3 is the member of its own Start space
		// The child's own Start space member becomes 3.0.
		write(spaces, new String(Files.readAllBytes(spaces.toPath()), "UTF-8").replace("Member ID=\"1.0\"", "Member ID=\"3.0\""));
		peer = Peer.logOn(data, "3", "eva", "Eva Dvorak");
		answers = Dialogs.start(JOptionPane.YES_OPTION);
		// Queued before InjectButton, whose prompt reads the invitation path.
		answers.type(args[0]);
		StartTool start = (StartTool) peer.getTelespace("Start space").getToolContainer().openTool("jpeer.StartTool")
				.openDelegateComponent().getScriptDispatch();
		// The Start tool's screen is not built: building it starts the sync client and the delta server.
		start.uiInitialized = true;
		start.onClick("InjectButton");
		// The acceptance is taken from the kept deltas and written whole, Delta envelope included,
		// for the parent's processDelta.
		Element accepted = peer.sent("InvitationAccepted", "Invite");
		write(new File(work, "accepted.xml"), xml(accepted));

		// Blocks until the parent has written deltas.xml.
		peer.takeIn(new File(work, "deltas.xml"));

		Properties result = new Properties();
		Element space = spaceFile("Invite");
		// Read from the space file after the deltas are taken in and before the space is shown.
		result.setProperty("invitedBy", ((Element) space.getElementsByTagName("InvitedBy").item(0)).getAttribute("FullName"));
		Element tool = child(space, "Tool", "Name", "test.Notes");
		result.setProperty("toolInSpaceFile", tool == null ? "" : tool.getAttribute("DisplayName"));
		result.setProperty("toolHasItsComponents", String.valueOf(engine("Invite", "test.Notes", "Data") != null));
		// Role, sync button state and tab are read only after the space is shown.
		ToolManager tm = show("Invite");
		result.setProperty("role", peer.getTelespace("Invite").getRole());
		result.setProperty("syncButton", String.valueOf(enabled(tm, "SyncButton")));
		result.setProperty("tab", String.valueOf(tab("Invite", "Notes") >= 0));
		FileOutputStream out = new FileOutputStream(new File(work, "result.properties"));
		result.store(out, null);
		out.close();
		// System.exit ends the JVM even while Swing or other non-daemon threads are still running,
		// and the parent waits for this end.
		System.exit(0);
	}
}
