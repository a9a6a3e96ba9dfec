/*
 * Tests four web-data containers over record sets of a Contacts tool opened once in a test space:
 * Counter, LinkContainer, DownloadFileContainer and Dictionary. store writes one record from
 * alternating field and value pairs in its own write transaction. titles turns an iterator of
 * links, dictionary entries or plain values into a list for comparison. Most tests fill a
 * container, then build a second one on the same record set to check the data was stored. One test
 * shifts the default time zone to move "today" and restores it in finally.
 */
package org.ixnorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Tool;
import com.zenletia.jpeer.Transaction;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The web-data containers over record sets of a tool in a test space, as a web page's glue would call them. */
public class WebDataTest {
	static Tool tool;

	@BeforeClass
	public static void openSpace() throws Exception {
		tool = TestSpace.open(null, new String[] { "ixnorix.Contacts" }).getToolContainer().openTool("ixnorix.Contacts");
	}

	/**
	 * fieldsAndValues alternates names and values. An odd length makes the last i + 1 index fall
	 * outside the array.
	 */
	static void store(RecordSetEngine rs, String[] fieldsAndValues) {
		Record r = new Record();
		for (int i = 0; i < fieldsAndValues.length; i += 2)
			r.setFieldAsString(fieldsAndValues[i], fieldsAndValues[i + 1]);
		Transaction t = rs.openTransaction(false);
		rs.addRecord(r);
		t.commit();
	}

	static List titles(Iterator i) {
		List l = new ArrayList();
		while (i.hasNext()) {
			Object o = i.next();
			// Links give their title and dictionary entries their source phrase. Anything else,
			// such as a category string, is added as it is.
			l.add(o instanceof Link ? ((Link) o).getTitle() : o instanceof DictionaryEntry ? ((DictionaryEntry) o).getSourcePhrase() : o);
		}
		return l;
	}

	@Test
	public void counterIncreasedTwiceReadsTwoTodayAndKeepsIt() {
		RecordSetEngine rs = new RecordSetEngine("Counter", tool);
		// A stored day of 1.1.2000 with 5 hits counts toward getAll, giving 7 = 5 + 2, but not
		// toward today or the month.
		store(rs, new String[] { "Date", "1.1.2000", "Count", "5" });
		Counter c = new Counter(rs);
		c.increase();
		c.increase();
		assertEquals(2, c.getToday());

		// A second Counter built on the same set reads the two hits back, so each increase was
		// stored.
		Counter again = new Counter(rs);
		assertEquals(2, again.getToday());
		assertEquals(2, again.getMonth());
		assertEquals(7, again.getAll());
	}

	@Test
	public void counterAddsTheStartDaysHitsOnceTheDateHasChanged() {
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		try {
			// Moving from GMT-12 to GMT+14 jumps the clock 26 hours ahead, so new Datum() falls on
			// the next calendar day without waiting.
			java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT-12:00"));
			Datum start = new Datum();
			Counter c = new Counter(new RecordSetEngine("Hits", tool));
			c.increase();
			c.increase();
			// 26 hours on: the counter runs into the next day
			java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+14:00"));
			Datum next = new Datum();
			c.increase();
			assertEquals(1, c.getToday());
			assertEquals(3, c.getAll());
			// The month count keeps all 3 hits if both days share a month. Otherwise it holds only
			// today's 1.
			assertEquals(start.month == next.month ? 3 : 1, c.getMonth());
		} finally {
			java.util.TimeZone.setDefault(zone);
		}
	}

	@Test
	public void linkContainerListsOnlyTheLinksOfTheAskedCategory() {
		RecordSetEngine rs = new RecordSetEngine("Links", tool);
		LinkContainer links = new LinkContainer(rs, true);
		links.add(new Link("Zdroj", "x", "d", "http://a.example", null));
		links.add(new Link("Brána", "y", "d", "http://b.example", null));
		links.add(new Link("Archiv", "x", "d", "http://c.example", null));

		// Only the "x" category is listed, sorted by title: Archiv before Zdroj, while Brána in
		// "y" is left out.
		assertEquals("[Archiv, Zdroj]", titles(links.getIterator("x")).toString());
		// A container built from the record set alone lists the same links, which shows that add
		// stored them.
		LinkContainer stored = new LinkContainer(rs);
		assertEquals("[Archiv, Zdroj]", titles(stored.getIterator("x")).toString());
		// The categories come back once each, sorted, although "x" was used twice.
		assertEquals("[x, y]", titles(stored.getCategoriesIterator()).toString());
	}

	@Test
	public void downloadFileIsWrittenIntoTheFolderAndNowhereElse() throws Exception {
		File dir = Files.createTempDirectory("downloads").toFile();
		RecordSetEngine rs = new RecordSetEngine("Files", tool);
		// The folder path is given with a trailing "/".
		DownloadFileContainer files = new DownloadFileContainer(rs, dir.getPath() + "/", true);
		files.add(new DownloadFile("Readme", "t", "a.txt", Record.arrayToString("obsah".getBytes("UTF-8"))));
		// The name "../x.txt" points outside the folder, and the test requires that nothing
		// appears in the parent directory.
		files.add(new DownloadFile("Escape", "t", "../x.txt", Record.arrayToString("no".getBytes("UTF-8"))));

		assertEquals("obsah", new String(Files.readAllBytes(new File(dir, "a.txt").toPath()), "UTF-8"));
		assertFalse(new File(dir.getParentFile(), "x.txt").exists());
		// loading from the store writes the files again
		new File(dir, "a.txt").delete();
		// Loading from the stored records writes a.txt into the folder again after it was deleted.
		new DownloadFileContainer(rs, dir.getPath() + "/");
		assertTrue(new File(dir, "a.txt").exists());
	}

	@Test
	public void dictionarySearchesAndStaysSortedThroughModifyAndRemove() {
		RecordSetEngine rs = new RecordSetEngine("Dictionary", tool);
		store(rs, new String[] { "SourcePhrase", "dům", "TargetPhrase", "Haus" });
		store(rs, new String[] { "SourcePhrase", "strom", "TargetPhrase", "Baum" });
		store(rs, new String[] { "SourcePhrase", "domov", "TargetPhrase", "Heim" });
		Dictionary d = new Dictionary(rs);
		// "dom" matches one source phrase (domov, not dům), and "H" matches the two targets Haus
		// and Heim.
		assertEquals(1, d.searchInSourcePhrases("dom").size());
		assertEquals(2, d.searchInTargetPhrases("H").size());

		DictionaryEntry strom = (DictionaryEntry) d.searchInSourcePhrases("strom").get(0);
		d.modify(strom.getID(), "auto", "Auto");
		// After modify, strom becomes auto, and the source phrases read back sorted: auto, domov,
		// dům.
		assertEquals("[auto, domov, dům]", titles(d.getSourcePhrases()).toString());
		d.remove(strom.getID());
		// After remove, getEntry returns null for that id.
		assertNull(d.getEntry(strom.getID()));
		assertEquals("[domov, dům]", titles(d.getSourcePhrases()).toString());
		assertEquals(2, titles(d.getTargetPhrases()).size());
	}
}
