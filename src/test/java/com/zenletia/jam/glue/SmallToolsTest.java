/*
 * Logs one user on to a test space holding the tools listed below, then drives each tool through
 * its glue's Dispatch handlers and checks the records, texts, layouts and dialogs that result. A
 * single setup writes two spaces into a fresh data folder and adds member 2 to both. It also
 * builds a transceiver whose postDelta records each outgoing delta as XML in posted before sending
 * it on. Helpers read component parts and record sets, poll for pages that load asynchronously,
 * and feed in deltas as if from member 2, either reusing one the peer posted or building one as a
 * string. Because setup runs once, all tests share the space, the posted list and the dialog
 * helper.
 */
package com.zenletia.jam.glue;

import static com.zenletia.jam.glue.RecordToolsTest.dispatch;
import static com.zenletia.jam.glue.RecordToolsTest.part;
import static com.zenletia.jam.glue.RecordToolsTest.select;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zenletia.jamx.RichEdit;
import com.zenletia.jpeer.Button;
import com.zenletia.jpeer.ClientStartTest;
import com.zenletia.jpeer.ComboBox;
import com.zenletia.jpeer.Delta;
import com.zenletia.jpeer.Dialogs;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.Edit;
import com.zenletia.jpeer.Image;
import com.zenletia.jpeer.ListBox;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.StorageManager;
import com.zenletia.jpeer.Telespace;
import com.zenletia.jpeer.TestTransceiver;
import com.zenletia.jpeer.TextComponent;
import com.zenletia.jpeer.Tool;
import com.zenletia.jpeer.Transaction;
import com.zenletia.jpeer.TreeList;
import com.zenletia.jpeer.VersionInfo;
import com.zenletia.jpeer.Window;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The small tools (data/Files.jtp, Help.jtp, WebBrowser.jtp, Chat.jtp, Messaging.jtp
 * and the demos, with their glue) in a space of their own, driven as their buttons, trees and lists
 * drive them. The space has a second member, Petr (ID 2): the peer keeps the deltas its tools post
 * to him, and takes in deltas as they arrive from him.
 */
public class SmallToolsTest {
	/**
	 * Tool names written into the Tools space; tests open them through tool(), which fails with
	 * the name as message if the container returns none.
	 */
	static final String[] TOOLS = { "jam.Files", "jam.Help", "jam.WebBrowser", "jpeer.Chat",
			"jpeer.Messaging", "jam.Intro", "Anja", "jpeer.AquaBeer", "jpeer.MP3index", "jam.TravellerDemo" };
	static TestTransceiver transceiver;
	/**
	 * Every delta the peer posts, as XML and in order, kept over the whole class; tests take its
	 * last entry, or compare its size before and after an action to show nothing was sent.
	 */
	static final List posted = new ArrayList();
	static Telespace space;
	/**
	 * Started once; tests call type before a click to supply the answer the next prompt takes,
	 * here always a file path, and waitFor to see a message appear.
	 */
	static Dialogs dialogs;

	@BeforeClass
	public static void logOnToASpaceWithTheTools() throws Exception {
		File dir = TestTransceiver.newDataDir();
		// The Unopened space holds only the browser and stays unshown until a test opens it, so a
		// delta can reach that tool before its window exists.
		TestTransceiver.writeSpace(dir, "Tools", TOOLS);
		TestTransceiver.writeSpace(dir, "Unopened", "jam.WebBrowser");
		for (String name : new String[] { "Tools", "Unopened" }) {
			File jts = new File(dir, name + "$jana.jts");
			// Adds member 2 by replacing the closing Members tag in each space file, reading and
			// writing UTF-8; a file without that tag would be written back unchanged.
			Files.write(jts.toPath(), new String(Files.readAllBytes(jts.toPath()), "UTF-8").replace("</Members>",
					"<Member ID=\"2.0\" FullName=\"Petr Dvorak\"/></Members>").getBytes("UTF-8"));
		}
		// TestTransceiver.logOn, with a peer that also keeps what it posts
		TestTransceiver.writeConfig(0);
		StorageManager.setDataPath(dir.getAbsolutePath() + File.separator);
		TestTransceiver.setUser("1", "jana", "Jana Novak");
		// The override records the delta's XML before calling super, so each delta is listed and
		// still sent on.
		transceiver = new TestTransceiver("jana", "127.0.0.1", 0) {
			public void postDelta(Delta delta, boolean respond, boolean canBeChunked) {
				posted.add(delta.getXMLElement(null));
				super.postDelta(delta, respond, canBeChunked);
			}
		};
		transceiver.uiUsed = true;
		space = transceiver.getTelespace("Tools");
		space.show();
		dialogs = Dialogs.start(JOptionPane.YES_OPTION);
	}

	static Tool tool(String name) {
		Tool t = space.getToolContainer().openTool(name);
		assertNotNull(name, t);
		return t;
	}

	static String text(Tool t, String edit) {
		return ((TextComponent) part(t, edit)).getText();
	}

	/** The values of one field over the records of an engine. */
	static List values(Tool t, String engine, String field) {
		RecordSetEngine rs = (RecordSetEngine) part(t, engine);
		List l = new ArrayList();
		// The scan runs inside a transaction that is ended afterwards; sorting makes comparisons
		// independent of record order, so two saved topics compare as Introduction, Telespaces.
		Transaction tr = rs.openTransaction(true);
		for (RecordEnum re = rs.openRecordEnum(); re.hasMore();)
			l.add(re.openNext().openFieldAsString(field));
		tr.endRead();
		Collections.sort(l);
		return l;
	}

	static Record record(Tool t, String engine, String field, String value) {
		RecordSetEngine rs = (RecordSetEngine) part(t, engine);
		// Returns the first record whose field equals the value, or null when none does; the
		// finally ends the transaction on both paths.
		Transaction tr = rs.openTransaction(true);
		try {
			for (RecordEnum re = rs.openRecordEnum(); re.hasMore();) {
				Record r = re.openNext();
				if (r.openFieldAsString(field).equals(value)) return r;
			}
			return null;
		} finally {
			tr.endRead();
		}
	}

	static File png(int w, int h) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// Pixel colours vary with x + y so the picture is not uniform; for 7 by 5 the sum runs
		// from 0 to 10.
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				img.setRGB(x, y, 0x102030 * (x + y));
		File f = File.createTempFile("picture", ".png");
		ImageIO.write(img, "png", f);
		return f;
	}

	static File textFile(String name, String text) throws Exception {
		// Each file gets its own new temporary folder, so the exact name given is kept, even one
		// without an extension.
		File f = new File(Files.createTempDirectory("files").toFile(), name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/** The last delta the peer posted. */
	static Element lastPosted(String kind) {
		// Needs at least one posted delta; the kind is checked against the name of the delta's
		// first child element, such as ChatMessage.
		Element delta = (Element) posted.get(posted.size() - 1);
		assertEquals(kind, ((Element) delta.getFirstChild()).getNodeName());
		return delta;
	}

	/** A delta the peer posted, arriving back as if from member 2. */
	static boolean arrives(Element delta) {
		// Rewrites the element in place, so the entry in posted changes too; the result is
		// whatever processDelta reports.
		delta.setAttribute("SenderID", "2.0");
		delta.setAttribute("ReceiverID", "1.0");
		return transceiver.processDelta(delta);
	}

	/** A delta for the tool's glue, arriving from member 2. */
	static boolean arrives(String tool, String content) throws Exception {
		// Tool name and content go into the string unescaped, so content must be a well-formed
		// fragment such as <GoBack/>.
		return transceiver.processDelta("<Delta SenderID=\"2.0\" ReceiverID=\"1.0\" Telespace=\"Tools\" Tool=\"" + tool
				+ "\" Special=\"1\">" + content + "</Delta>");
	}

	static boolean shows(Tool t, String edit, String text) throws Exception {
		// Checks once before the first sleep, then every 50 ms for up to ten seconds, because
		// pages load asynchronously; false means the text never appeared.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50))
			if (text(t, edit).contains(text)) return true;
		return false;
	}

	@Test
	public void filesStoresAPicturePreviewsItSavesItBackByteForByteAndKeepsItsState() throws Exception {
		Tool t = tool("jam.Files");
		Dispatch g = dispatch(t);
		File picture = png(7, 5);
		// The path is typed in before the click whose prompt takes it.
		dialogs.type(picture.getPath());
		g.onClick("AddFileButton");
		Record r = record(t, "FileRecordSet", "Name", picture.getName());
		assertEquals("png", r.openFieldAsString("Type"));
		Double id = r.getRecordID();
		// The buttons below act on this row, which is selected again before several of them.
		select(t, "FileViewer", id);

		g.onClick("PreviewButton");
		assertEquals("ImageLayout", t.getCurrentLayout().getName());
		// Digs from the Image part through its scroll pane's viewport to the label, whose icon
		// must have the picture's 7 by 5 size.
		JLabel shown = (JLabel) ((JScrollPane) ((Image) part(t, "PreviewImage")).getUIComponent().getComponent()).getViewport().getView();
		assertEquals(7, shown.getIcon().getIconWidth());
		assertEquals(5, shown.getIcon().getIconHeight());
		g.onClick("ImageBackButton");
		assertEquals("FilesLayout", t.getCurrentLayout().getName());

		File saved = new File(Files.createTempDirectory("saved").toFile(), "copy.png");
		dialogs.type(saved.getPath());
		g.onClick("SaveFileButton");
		// Saving must write the stored bytes unchanged.
		assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(saved.toPath()));

		g.onClick("CheckOutButton");
		// Check out marks the record with "!" and check in clears the field to the empty string.
		assertEquals("!", ((RecordSetEngine) part(t, "FileRecordSet")).openRecord(id).openFieldAsString("CheckedOut"));
		select(t, "FileViewer", id);
		g.onClick("CheckInButton");
		assertEquals("", ((RecordSetEngine) part(t, "FileRecordSet")).openRecord(id).openFieldAsString("CheckedOut"));

		// A file named notes with no extension updates the same record: Name becomes notes and
		// Type becomes "-".
		File notes = textFile("notes", "no type");
		dialogs.type(notes.getPath());
		select(t, "FileViewer", id);
		g.onClick("UpdateFileButton");
		r = ((RecordSetEngine) part(t, "FileRecordSet")).openRecord(id);
		assertEquals("notes", r.openFieldAsString("Name"));
		assertEquals("-", r.openFieldAsString("Type"));
		select(t, "FileViewer", id);
		g.onClick("DeleteFileButton");
		assertFalse(((RecordSetEngine) part(t, "FileRecordSet")).hasRecord(id));

		try {
			// As Reader the three editing buttons are disabled; the finally restores Manager, so
			// later tests keep full rights even when an assertion fails.
			space.setRole("Reader");
			for (String b : new String[] { "AddFileButton", "UpdateFileButton", "DeleteFileButton" })
				assertFalse(b, ((Button) part(t, b)).getUIComponent().getComponent().isEnabled());
		} finally {
			space.setRole("Manager");
		}
	}

	/** Selects the help topic, as a click in the tree does. */
	static void topic(Tool t, final String label) throws Exception {
		// Runs on the event thread with invokeAndWait, so the selection and its listeners finish
		// before return; only visible rows are searched, and an unknown label selects nothing.
		final JTree tree = (JTree) ((TreeList) part(t, "TopicTree")).getUIComponent().getJComponent();
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < tree.getRowCount(); i++)
				if (tree.getPathForRow(i).getLastPathComponent().toString().equals(label)) tree.setSelectionRow(i);
		});
	}

	static String shownText(RichEdit edit) {
		return ((JTextComponent) edit.getUIComponent().getJComponent()).getText();
	}

	@Test
	public void helpTopicsSavedAndExportedComeBackByImport() throws Exception {
		Tool t = tool("jam.Help");
		Dispatch g = dispatch(t);
		RichEdit body = (RichEdit) part(t, "BodyEdit");
		// Saving with no topic selected leaves the button labelled Save.
		g.onClick("SaveButton");
		assertEquals("Save", ((Button) part(t, "SaveButton")).getLabel());
		topic(t, "Introduction");
		body.setText("What JAM is");
		g.onClick("SaveButton");
		topic(t, "Telespaces");
		body.setText("Spaces of members");
		g.onClick("SaveButton");
		// Saving Telespaces a second time replaces its text rather than adding a record, so only
		// two names remain.
		body.setText("Spaces of members and tools");
		g.onClick("SaveButton");
		assertEquals(Arrays.asList("Introduction", "Telespaces"), values(t, "HelpRecordSet", "Name"));

		File export = new File(Files.createTempDirectory("help").toFile(), "help.xml");
		dialogs.type(export.getPath());
		g.onClick("ExportButton");
		// Delete removes the selected topic, Telespaces, leaving Introduction alone.
		g.onClick("DeleteButton");
		assertEquals(Arrays.asList("Introduction"), values(t, "HelpRecordSet", "Name"));
		// a file that is no export imports nothing and removes nothing
		dialogs.type(textFile("help.xml", "<Records><Record").getPath());
		g.onClick("ImportButton");
		assertTrue(dialogs.waitFor("The content could not be imported", 5000));
		assertEquals(Arrays.asList("Introduction"), values(t, "HelpRecordSet", "Name"));
		dialogs.type(export.getPath());
		// Importing the earlier export brings Telespaces back with its last saved text, which the
		// body shows once the topic is selected.
		g.onClick("ImportButton");
		assertEquals(Arrays.asList("Introduction", "Telespaces"), values(t, "HelpRecordSet", "Name"));
		topic(t, "Telespaces");
		assertEquals("Spaces of members and tools", shownText(body));
		topic(t, "Introduction");
		assertEquals("What JAM is", shownText(body));
	}

	static String page(String title) throws Exception {
		// Spaces become underscores in the file name; the body holds the title for shows to find,
		// and the file URL comes back as a string.
		return textFile(title.replace(' ', '_') + ".html", "<html><body><p>" + title + "</p></body></html>").toURI().toURL().toString();
	}

	@Test
	public void browserOpensLocalPagesListsThemInTheHistoryAndGoesBack() throws Exception {
		Tool t = tool("jam.WebBrowser");
		Dispatch g = dispatch(t);
		String first = page("First page"), second = page("Second page");
		((Edit) part(t, "UrlEdit")).setText(first);
		// Send and Enter in the address field both load the address.
		g.onClick("SendButton");
		assertTrue(shows(t, "PageEdit", "First page"));
		((Edit) part(t, "UrlEdit")).setText(second);
		g.onReturn("UrlEdit");
		assertTrue(shows(t, "PageEdit", "Second page"));
		ComboBox history = (ComboBox) part(t, "HistoryCombo");
		// Each visited address appears both in the combo and as a record of HistoryRecordSet.
		assertTrue(history.contains(first) && history.contains(second));
		assertTrue(values(t, "HistoryRecordSet", "Url").containsAll(Arrays.asList(first, second)));
		g.onClick("BackButton");
		assertTrue(shows(t, "PageEdit", "First page"));
		// Choosing an entry and firing the combo's change handler loads that page.
		history.setSelectionText(second);
		g.onChange("HistoryCombo");
		assertTrue(shows(t, "PageEdit", "Second page"));
	}

	/** A history record of member 2, as its delta arrives. */
	static String history(String url) {
		// ++remoteIDs is evaluated first, so the Record attribute and the record's ID share the
		// new number: the first call uses 71, the next 72, keeping remote records apart.
		return "<Delta SenderID=\"2.0\" ReceiverID=\"1.0\" Telespace=\"Tools\" Tool=\"jam.WebBrowser\" Component=\"HistoryRecordSet\" "
				+ "ChangeType=\"0\" Record=\"" + (++remoteIDs) + ".0\"><Record ID=\"" + remoteIDs + ".0\"><Field Name=\"Url\">" + url
				+ "</Field></Record></Delta>";
	}

	static int remoteIDs = 70;

	@Test
	public void historyOfAnotherMemberArrivesBeforeTheBrowsersWindowIsBuilt() throws Exception {
		// The delta is redirected to the Unopened space and processed before that space is shown
		// or its browser opened; the history must still hold the address once the tool is built.
		assertTrue(transceiver.processDelta(history("http://127.0.0.1/early.html").replace("\"Tools\"", "\"Unopened\"")));
		Telespace unopened = transceiver.getTelespace("Unopened");
		unopened.show();
		assertTrue(((ComboBox) part(unopened.getToolContainer().openTool("jam.WebBrowser"), "HistoryCombo")).contains("http://127.0.0.1/early.html"));
	}

	@Test
	public void browsingTogetherFollowsTheOtherMembersWebPagesLinksAndBackButNoLocalFiles() throws Exception {
		// Port 0 lets the system pick a free port; each path gets a page naming that path, with a
		// link to /linked.html.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] b = ("<html><body><p>Web " + exchange.getRequestURI().getPath() + "</p><a href=\"/linked.html\">link</a></body></html>").getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			// The length sent in the headers is the byte count of the body written next.
			exchange.sendResponseHeaders(200, b.length);
			exchange.getResponseBody().write(b);
			exchange.close();
		});
		server.start();
		try {
			String web = "127.0.0.1:" + server.getAddress().getPort();
			Tool t = tool("jam.WebBrowser");
			Dispatch g = dispatch(t);
			// Without a protocol the address is taken as http.
			((Edit) part(t, "UrlEdit")).setText(web + "/own.html");
			g.onClick("SendButton");
			assertTrue(shows(t, "PageEdit", "Web /own.html"));
			assertEquals("http://" + web + "/own.html", text(t, "UrlEdit"));

			((Button) part(t, "TogetherButton")).setSelected(true);
			// With browsing together on, a history record from member 2 makes this browser open
			// that page.
			assertTrue(transceiver.processDelta(history("http://" + web + "/shared.html")));
			assertTrue(shows(t, "PageEdit", "Web /shared.html"));
			int sent = posted.size();
			// A GoBack from member 2 returns to the own page and posts nothing, as the unchanged
			// size of posted shows.
			assertTrue(arrives("jam.WebBrowser", "<GoBack/>"));
			assertTrue(shows(t, "PageEdit", "Web /own.html"));
			assertEquals(sent, posted.size());
			// A file URL from member 2 is refused with a dialog and never displayed.
			assertTrue(transceiver.processDelta(history(page("Local page"))));
			assertTrue(dialogs.waitFor("The page could not be displayed", 5000));
			assertFalse(text(t, "PageEdit").contains("Local page"));

			final JEditorPane pane = (JEditorPane) ((RichEdit) part(t, "PageEdit")).getUIComponent().getJComponent();
			final URL linked = new URL("http://" + web + "/linked.html");
			// Fires a link activation on the event thread as a click would; the link is followed
			// and added to the history.
			SwingUtilities.invokeAndWait(() -> pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, linked)));
			assertTrue(shows(t, "PageEdit", "Web /linked.html"));
			assertTrue(((ComboBox) part(t, "HistoryCombo")).contains(linked.toString()));
			g.onClick("BackButton");
			// Back pressed here while together sends a GoBack delta addressed to member 2.
			assertEquals("2.0", lastPosted("GoBack").getAttribute("ReceiverID"));
		} finally {
			// Stopping with no delay frees the port whether or not the test passed.
			server.stop(0);
		}
	}

	@Test
	public void chatMessagesGoIntoTheLogAndTheThread() throws Exception {
		Tool t = tool("jpeer.Chat");
		Dispatch g = dispatch(t);
		((Edit) part(t, "Edit")).setText("Hello all");
		// Enter sends the line: it is logged, appended to the thread after the sender's full name,
		// the field is cleared and a ChatMessage delta carries the text.
		g.onReturn("Edit");
		assertTrue(values(t, "Log", "Text").contains("Hello all"));
		assertTrue(text(t, "Thread").endsWith("Jana Novak: Hello all"));
		assertEquals("", text(t, "Edit"));
		assertEquals("Hello all", ((Element) lastPosted("ChatMessage").getFirstChild()).getAttribute("Text"));
		// A ChatMessage from member 2 is logged under its author and appended in the same form.
		assertTrue(arrives("jpeer.Chat", "<ChatMessage Author=\"Petr Dvorak\" Text=\"Hi Jana\"/>"));
		assertTrue(values(t, "Log", "Name").contains("Petr Dvorak"));
		assertTrue(text(t, "Thread").endsWith("Petr Dvorak: Hi Jana"));
		g.onClick("ResetButton");
		assertEquals(0, values(t, "Log", "Text").size());
		assertEquals("", text(t, "Thread"));
	}

	@Test
	public void messagingSendsAnInstantMessageThatArrivesInAMessageBox() throws Exception {
		Tool t = tool("jpeer.Messaging");
		((ComboBox) part(t, "Combo")).setSelectionText("Petr Dvorak");
		((Edit) part(t, "Body")).setText("Lunch at noon?");
		// Sends to the member chosen in the combo; the status line names that recipient.
		dispatch(t).onClick("Button");
		assertEquals("Message has been sent to Petr Dvorak", text(t, "StatusStatic"));
		Element message = lastPosted("InstantMessage");
		assertEquals("2.0", message.getAttribute("ReceiverID"));
		assertEquals("Jana Novak", ((Element) message.getFirstChild()).getAttribute("From"));
		// The posted delta, readdressed from member 2 to member 1, comes back as an incoming
		// message whose body must show in a dialog.
		assertTrue(arrives(message));
		assertTrue(dialogs.waitFor("Lunch at noon?", 5000));
	}

	@Test
	public void demoToolsShowVersionCloseAddRowsOpenStandaloneAndPickFiles() throws Exception {
		assertEquals(VersionInfo.INTRO_INFO, text(tool("jam.Intro"), "Static1"));
		assertNotNull(dispatch(tool("jam.TravellerDemo")));

		// the About window as its own start opens it: Window.main finds it in templates.jpd
		Window.main(new String[] { "jam.About", StorageManager.getDataPath() });
		// The window is looked up by tool name; Close must hide it.
		Window about = ClientStartTest.window("jam.About");
		dispatch(about.getTool()).onClick("CloseButton");
		assertFalse(about.isVisible());

		Tool beer = tool("jpeer.AquaBeer");
		// Button adds a row whose A and C fields hold INIT; with that row selected in Table,
		// Button2 deletes it, so no matching record remains.
		dispatch(beer).onClick("Button");
		Record row = record(beer, "RecordSet", "A", "INIT");
		assertEquals("INIT", row.openFieldAsString("C"));
		select(beer, "Table", row.getRecordID());
		dispatch(beer).onClick("Button2");
		assertNull(record(beer, "RecordSet", "A", "INIT"));

		// This tool's button opens a separate window, found among all AWT frames by its title;
		// that window's own Button puts okay first in its list.
		dispatch(tool("Anja")).onClick("Button");
		Tool standalone = null;
		for (java.awt.Frame f : java.awt.Frame.getFrames())
			if (f instanceof Window && "Standalone Anja".equals(f.getTitle())) standalone = ((Window) f).getTool();
		assertNotNull(standalone);
		dispatch(standalone).onClick("Button");
		assertEquals("okay", ((ListBox) part(standalone, "List")).getAllItems().next());

		File mp3 = textFile("song.mp3", "ID3");
		dialogs.type(mp3.getPath());
		// The file is added through the typed path, and a dialog showing that path must appear.
		dispatch(tool("jpeer.MP3index")).onClick("Add");
		assertTrue(dialogs.waitFor(mp3.getPath(), 5000));
	}

	@Test
	public void midiToolMainPlaysAnOctaveAndEnds() throws Exception {
		// Runs MidiToolGlue's main in a separate JVM with this JVM's class path, merging its error
		// output into standard output.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), MidiToolGlue.class.getName()).redirectErrorStream(true).start();
		// All output is read before waiting, so a full pipe cannot block the child; the text then
		// serves as the message for the exit-code check and is searched for any Exception.
		String out = new String(readAll(p.getInputStream()), "UTF-8");
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		assertEquals(out, 0, p.exitValue());
		assertFalse(out, out.contains("Exception"));
	}

	static byte[] readAll(java.io.InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] b = new byte[4096];
		// read returns -1 at the end of the stream, which stops the loop.
		for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
		return out.toByteArray();
	}
}
