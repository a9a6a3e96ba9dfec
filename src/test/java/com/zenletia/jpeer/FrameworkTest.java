/*
 * Unit checks of the core model. A template given as XML is turned into a Tool by
 * Transceiver.initToolImmediately; its ScriptHost names the nested Glue class, which then receives
 * initialize and the button click. The other tests cover a record's XML round trip, parsing a
 * document that begins with a comment, keeping deltas with equal creation times apart in a sorted
 * set, and the byte streams' push-back and end cases. The last test runs loginCheck on ID files
 * that idFile writes, with Dialogs catching its messages.
 */
package com.zenletia.jpeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The tool model: a template becomes a Tool with its glue, a click reaches the glue; records and documents as XML;
 * deltas in a sorted set; byte streams; the login check.
 */
public class FrameworkTest {

	/**
	 * A public static nested class, named in the template as FrameworkTest$Glue; it only records
	 * what the tool calls on it.
	 */
	public static class Glue extends Dispatch {
		String clicked;
		boolean initialized;

		public void initialize() {
			initialized = true;
		}

		public void onClick(String name) {
			clicked = name;
		}
	}

	/**
	 * Layout is marked Default and arranges components in a TABLE by name: NameEdit in the first
	 * row and OkButton in a second row 25 high.
	 */
	static final String TEMPLATE = "<Document Name=\"test.Tool\"><ToolTemplate><ComponentGroup>"
			+ "<Component Name=\"Glue\" Type=\"ScriptHost\"><PropertyList>"
			+ "<Property Name=\"Class\" Value=\"com.zenletia.jpeer.FrameworkTest$Glue\"/></PropertyList></Component>"
			+ "<Component Name=\"NameEdit\" Type=\"Edit\"/>"
			+ "<Component Name=\"OkButton\" Type=\"Button\"><PropertyList>"
			+ "<Property Name=\"Label\" Value=\"OK\"/></PropertyList></Component>"
			+ "<Component Name=\"Layout\" Type=\"Layout\" Default=\"1\"><PropertyList><Property Name=\"Layout\">"
			+ "<PropertyValue><TABLE><TR><TD>NameEdit</TD></TR><TR HEIGHT=\"25\"><TD>OkButton</TD></TR></TABLE>"
			+ "</PropertyValue></Property></PropertyList></Component>"
			+ "</ComponentGroup></ToolTemplate></Document>";

	@Test
	public void templateBecomesToolAndClickReachesGlue() throws Exception {
		Tool tool = new Tool("test.Tool", "test.Tool", null);
		// Builds the tool's components from the template and makes the glue object.
		new Transceiver().initToolImmediately(tool, XMLDocument.createElementFromReader(new StringReader(TEMPLATE)));

		Glue glue = (Glue) tool.openDelegateComponent().getScriptDispatch();
		// initialize has already run by the time initToolImmediately returns.
		assertTrue(glue.initialized);
		assertSame(tool, glue.getTool());
		ComponentContainer cc = tool.getComponentContainer();
		assertTrue(cc.openComponentByName("NameEdit") instanceof Edit);
		assertTrue(cc.openComponentByName("Layout") instanceof Layout);

		final Button ok = (Button) cc.openComponentByName("OkButton");
		// The button is clicked on the event thread; the click then reaches the glue's onClick
		// with the component's name.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((AbstractButton) ok.getUIComponent().getComponent()).doClick();
			}
		});
		assertEquals("OkButton", glue.clicked);
	}

	@Test
	public void recordKeepsItsFieldsThroughXml() throws Exception {
		Record r = new Record(new Double(42));
		// Holds characters that XML must escape, and non-ASCII letters.
		r.setFieldAsString("Title", "Zprávy & <novinky>");
		// An empty field must come back as "" after the round trip.
		r.setFieldAsString("Empty", "");
		Document doc = StorageManager.getDocumentBuilder().newDocument();
		Record back = new Record(r.getXMLElement(doc));
		assertEquals(new Double(42), back.getRecordID());
		assertEquals("Zprávy & <novinky>", back.openFieldAsString("Title"));
		assertEquals("", back.openFieldAsString("Empty"));
	}

	@Test
	public void documentBeginningWithACommentIsParsed() {
		Document d = Misc.parseDocument(new StringReader("<!-- saved by jam --><Space Name=\"A\"/>"));
		assertEquals("A", d.getDocumentElement().getAttribute("Name"));
	}

	@Test
	public void deltasCreatedAtTheSameTimeAreKeptAndFoundInASortedSet() {
		Delta a = new Delta(), b = new Delta();
		// Equal creation times: the comparator must still tell the two deltas apart, or the
		// TreeSet would keep only one.
		b.created = a.created;
		TreeSet set = new TreeSet(new Delta.DeltaComparator());
		set.add(a);
		set.add(b);
		assertEquals(2, set.size());
		assertTrue(set.contains(a) && set.contains(b));
		// remove must find a exactly, even though b has the same creation time.
		assertTrue(set.remove(a));
		assertEquals(1, set.size());
	}

	@Test
	public void byteStreamsGiveBackAPushedValueAndEndWhenClosedOrNotOpened() throws Exception {
		ByteInputStream s = new ByteInputStreamFromArray(new byte[] { 'a', 'b' });
		assertEquals('a', s.readByte());
		// The pushed-back byte is returned by the next read, before 'b'.
		s.pushBack('a');
		assertEquals('a', s.readByte());
		assertEquals('b', s.readByte());
		s = new ByteInputStreamFromArray(new byte[] { 'a' });
		s.close();
		// A closed stream reads as ended and returns -1.
		assertEquals(-1, s.readByte());

		// The file does not exist; readArray gives an empty array instead of failing.
		s = new ByteInputStream(new File(Files.createTempDirectory("jam").toFile(), "missing.txt").getPath(), true);
		assertEquals(0, s.readArray().length);
		s.close();
	}

	@Test
	public void loginCheckRefusesWrongPassPhraseAndExpiredIdFile() throws Exception {
		Dialogs dialogs = Dialogs.start(JOptionPane.OK_OPTION);
		Transceiver t = new Transceiver();
		// The ID file is valid to 2099, so only the wrong pass phrase can cause the refusal.
		File current = idFile("jana", "right words", "1.1.2099");
		assertNull(t.loginCheck("jana", "wrong words", current.getPath()));
		// The refusal's message box is answered OK and its text is checked.
		assertTrue(dialogs.waitFor("not correct", 5000));

		// The right pass phrase, but a ValidTo date in the past.
		File expired = idFile("jana", "right words", "31.12.2005");
		assertNull(t.loginCheck("jana", "right words", expired.getPath()));
		assertTrue(dialogs.waitFor("expired", 5000));
	}

	/** An ID file for the check to read. Neither file written here passes it. */
	static File idFile(String user, String pass, String validTo) throws Exception {
		File f = File.createTempFile("user", ".jid");
		Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		w.write("<Identification ID=\"1\" ShortName=\"" + user + "\" FullName=\"Jana Novak\" AbbreviatedName=\""
				+ user + "\" Organisation=\"Test\" ValidTo=\"" + validTo + "\" Password=\""
				+ Password.etps(pass, user) + "\"/>");
		w.close();
		return f;
	}
}
