/*
 * Runs small command-line programs and helper classes and checks what they print or write. out()
 * swaps System.out for an in-memory stream around one call and restores it afterwards, so each
 * check sees only that call's output. Cases that work with files use fresh temporary directories.
 * One case sets the static data path of StorageManager.
 */
package com.zenletia.jam;

import static com.zenletia.jpeer.TestTransceiver.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zenletia.helper.ReaderToWriter;
import com.zenletia.helper.RecordSorter;
import com.zenletia.jpeer.Password;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.StorageManager;
import com.zenletia.jpeer.XMLDatabase;
import com.zenletia.jpeer.XMLDocument;
import com.zenletia.jpeerx.Encryptor;

import de.belvotia.util.DiskChecker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.Test;
import org.w3c.dom.Element;

/** The small programs, run through their mains (or, for a main with a fixed path, its class), output captured. */
public class MainsTest {
	interface Run {
		void run() throws Exception;
	}

	/** What the run prints to System.out, read in the platform charset the programs write in. */
	static String out(Run run) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The stream flushes on println, and the explicit flush below also catches print calls
		// that end without a newline.
		System.setOut(new PrintStream(bytes, true));
		try {
			run.run();
			System.out.flush();
		} finally {
			System.setOut(old);
		}
		// The bytes are decoded in the platform charset, as the PrintStream wrote them. Carriage
		// returns are removed so that expectations use \n on any platform.
		return new String(bytes.toByteArray()).replace("\r", "");
	}

	@Test
	public void testPrintsTheElementBackThroughARecordWithItsUmlauts() throws Exception {
		assertEquals("<Test>Test \u00fc\u00f6\u00e4\u00df</Test>", out(() -> com.zenletia.jam.Test.main(new String[0])));
	}

	@Test
	public void passwordCodeDependsOnPassPhraseAndUser() throws Exception {
		String code = out(() -> Password.main(new String[] { "secret", "jana" }));
		// The exact output for one pass phrase and user is pinned. Changing the last letter of
		// either must give a different output.
		assertEquals("IIQMNUPIggoklsngAAIEFMHAjjrnovqj\n", code);
		assertNotEquals(code, out(() -> Password.main(new String[] { "secreu", "jana" })));
		assertNotEquals(code, out(() -> Password.main(new String[] { "secret", "janb" })));
	}

	@Test
	public void encodedXmlDocumentReadsBackAsTheElement() throws Exception {
		File dir = Files.createTempDirectory("encode").toFile();
		File in = new File(dir, "in.xml"), coded = new File(dir, "out.xml");
		write(in, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Note Lang=\"de\">T\u00fcr</Note>");
		XMLDocument.main(new String[] { "encode", in.getPath(), coded.getPath() });

		// The encoded file is read back through a temporary XML document. That must restore the
		// element name, the attribute and the umlaut in the text.
		Element e = StorageManager.createTemporaryXMLDocument().createElementFromStream(new FileInputStream(coded));
		assertEquals("Note", e.getNodeName());
		assertEquals("de", e.getAttribute("Lang"));
		assertEquals("T\u00fcr", e.getTextContent());
	}

	@Test
	public void xmlDatabaseDecryptsItsFile() throws Exception {
		File dir = Files.createTempDirectory("xmldb").toFile();
		// Encryptor is read one character at a time until -1, and its output is written as UTF-8
		// to Test.xml. That file sits in the data path set below, where XMLDatabase named Test
		// reads it.
		Encryptor enc = new Encryptor(new StringReader("<RootElement><Item>T\u00fcr</Item></RootElement>"));
		Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, "Test.xml")), "UTF8");
		for (int c = enc.read(); c != -1; c = enc.read()) w.write(c);
		w.close();
		StorageManager.setDataPath(dir.getPath());
		assertEquals("<RootElement><Item>T\u00fcr</Item></RootElement>",
				new XMLDatabase("Test").getRootElement().toString().replaceAll("<\\?xml[^>]*>|\\s", ""));
	}

	@Test
	public void recordSorterPrintsByNameThenFirstName() throws Exception {
		// Three records print as number and first name. The one with Name 2 has an empty first
		// name after the space.
		assertEquals("1 Anna\n1 Karin\n2 \n", out(() -> RecordSorter.main(new String[0])));
		// Records with the same values are all kept.
		Record a = new Record();
		a.setFieldAsString("Name", "1");
		Record b = new Record();
		b.setFieldAsString("Name", "1");
		// Equal sort keys keep input order, so a comes before b.
		Iterator i = new RecordSorter(Arrays.asList(a, b), new String[] {"Name"}).iterator();
		assertSame(a, i.next());
		assertSame(b, i.next());
	}

	@Test
	public void readerToWriterCopiesEveryLineOnItsThread() throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(bytes, true));
		try {
			// The copying runs on a thread of its own, so main may return before all output is
			// written. The loop below waits up to 100 times 50 ms for 2200 characters, which is
			// 200 lines of ten A's and a newline.
			ReaderToWriter.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		for (int i = 0; i < 100 && bytes.size() < 2200; i++) Thread.sleep(50);
		String s = bytes.toString();
		assertEquals(2200, s.length());
		assertTrue(s.matches("(AAAAAAAAAA\n){200}"));
	}

	@Test
	public void diskCheckerReadsEachFileThenTheSubfolders() throws Exception {
		final File dir = Files.createTempDirectory("disk").toFile();
		new File(dir, "sub").mkdir();
		write(new File(dir, "sub/b.txt"), "b");
		write(new File(dir, "a.txt"), "a");
		// Files in a folder are reported before its subfolder's files, so a.txt comes first even
		// though sub/b.txt was written first.
		assertEquals("Checked: a.txt\nChecked: b.txt\n", out(() -> new DiskChecker(dir.getPath()).check()));
		// A folder it cannot list is left out.
		assertEquals("", out(() -> new DiskChecker(new File(dir, "gone").getPath()).check()));
	}
}
