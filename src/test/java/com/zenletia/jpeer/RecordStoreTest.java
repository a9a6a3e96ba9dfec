/*
 * Checks that records, transactions, deltas and properties behave as expected in the Derby record
 * store of a logged-on peer, and that they outlast a restart. firstRunThenLogOnAgain makes a data
 * folder holding Test space with one tool of eight engines, runs main on it in a child JVM,
 * requires that child to exit with 0 within a minute, and then logs on to the same folder in this
 * process. The first two tests read back what main wrote to Notes and Late. The remaining tests
 * write to engines of their own, apart from a property list on the Notes tool, so their records do
 * not mix. The folder and transceiver are static state set once for the class.
 */
package com.zenletia.jpeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.ixnorix.Counter;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Records of a tool in a telespace, kept in the Derby store of a logged-on TestTransceiver. The
 * first run of the program on the data folder (main, in a child JVM) writes the records that this
 * process, logged on again to the same folder, finds.
 */
public class RecordStoreTest {
	static final String SPACE = "Test space";
	static final String TOOL = "test.Notes";
	/**
	 * Thirty entries of "%04d " at five characters each make a 150-character value, 0000 through
	 * 0029.
	 */
	static final String LONG;
	static {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 30; i++) sb.append(String.format("%04d ", i));
		LONG = sb.toString();
	}

	static File dir;
	static Transceiver transceiver;

	/** A space of user 1 with one tool holding an engine for each test. */
	static void writeTestSpace(File dir) throws Exception {
		// Writes the space file Test space$jana.jts listing test.Notes; the loop below then gives
		// the tool's template one RecordSetEngine component per name.
		TestTransceiver.writeSpace(dir, SPACE, TOOL);
		StringBuffer comps = new StringBuffer();
		String[] engines = { "Notes", "Copy", "Work", "Hits", "Sync", "Sorted", "Core", "Late" };
		for (int i = 0; i < engines.length; i++)
			comps.append("<Component Name=\"" + engines[i] + "\" Type=\"RecordSetEngine\"/>");
		Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, TOOL + ".jtp")), "UTF-8");
		w.write("<Tool Name=\"" + TOOL + "\" ListName=\"Notes\"><ToolTemplate>"
				+ "<ComponentGroup>" + comps + "</ComponentGroup></ToolTemplate></Tool>");
		w.close();
	}

	/**
	 * Walks space, tool container, tool and component container; name must be one of the
	 * components writeTestSpace wrote, or the cast gets no engine to work on.
	 */
	static RecordSetEngine engine(Transceiver t, String name) {
		return (RecordSetEngine) t.getTelespace(SPACE).getToolContainer().openTool(TOOL)
				.getComponentContainer().openComponentByName(name);
	}

	static Record record(String title, String text) {
		Record r = new Record();
		r.setFieldAsString("Title", title);
		r.setFieldAsString("Text", text);
		return r;
	}

	/** Title to Text of the records the engine enumerates. */
	static Map contents(RecordEnum en) {
		Map m = new HashMap();
		while (en.hasMore()) {
			Record r = en.openNext();
			m.put(r.openFieldAsString("Title"), r.openFieldAsString("Text"));
		}
		return m;
	}

	/**
	 * The first run on the data folder: logs on, adds three records,
	 * replaces one, removes one, commits and quits while a write on another engine is still open.
	 */
	public static void main(String[] args) throws Exception {
		Transceiver t = TestTransceiver.logOn(new File(args[0]), "1", "jana", "Jana Novak", 0);
		RecordSetEngine notes = engine(t, "Notes");
		Transaction tr = notes.openTransaction(true);
		Record two = record("Two", "short"), three = record("Three", "gone");
		notes.addRecord(record("One", LONG));
		notes.addRecord(two);
		notes.addRecord(three);
		// two's ID is read after addRecord gave it one; replacing two and removing three leaves
		// One and Two, the records the parent process expects.
		notes.replaceRecord(two.getRecordID(), record("Two", "changed"));
		notes.removeRecord(three.getRecordID());
		tr.commit();
		RecordSetEngine late = engine(t, "Late");
		// Late's transaction is still uncommitted when terminate is called; the thread below
		// commits it.
		final Transaction open = late.openTransaction(true);
		late.addRecord(record("Late", "1"));
		// The write commits a second after terminate has given up waiting for a sync transfer,
		// while the store is being closed.
		new Thread() {
			public void run() {
				try {
					while (!CommunicationsServices.lockTimeOut()) Thread.sleep(100);
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				// An interrupt cuts the wait short but the commit still runs.
				open.commit();
			}
		}.start();
		// aWriteOpenWhenTheProgramQuitsIsWaitedForAndKept expects terminate to leave Late's record
		// committed.
		t.terminate();
		// Exit status 0 is what the parent checks after waitFor.
		System.exit(0);
	}

	@BeforeClass
	public static void firstRunThenLogOnAgain() throws Exception {
		dir = TestTransceiver.newDataDir();
		// The record store at dir/db is shut down in this process before the child JVM opens the
		// same folder.
		RecordSetEngine.main(new String[] { new File(dir, "db").getPath(), "shutdown" });
		writeTestSpace(dir);
		// The child runs this class's main with the same java and class path; inheritIO mixes its
		// output into the test's.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), RecordStoreTest.class.getName(), dir.getPath())
				.inheritIO().start();
		boolean ended = p.waitFor(60, TimeUnit.SECONDS);
		// Stops a child still running after 60 s, before assertTrue reports the timeout.
		p.destroyForcibly();
		assertTrue(ended);
		assertEquals(0, p.exitValue());
		// Same folder and user as the child, so this process reads what main wrote.
		transceiver = TestTransceiver.logOn(dir, "1", "jana", "Jana Novak", 0);
	}

	@Test
	public void recordsOutliveARestartAndGoThroughAnExportFile() throws Exception {
		RecordSetEngine notes = engine(transceiver, "Notes");
		Map expected = new HashMap();
		expected.put("One", LONG);
		expected.put("Two", "changed");
		// main added three records and removed one, leaving two.
		assertEquals(2, notes.getNumRecords());
		assertEquals(expected, contents(notes.openRecordEnum()));

		assertEquals(Collections.singletonMap("Two", "changed"),
				contents(notes.openRecordEnumWithNameAndValue("Title", "Two")));

		File file = new File(dir, "notes.xml");
		// The export file goes into the data folder and is imported into the empty Copy engine,
		// which must then hold the same map.
		notes.exportToFile(file.getPath());
		RecordSetEngine copy = engine(transceiver, "Copy");
		copy.importFromFile(file.getPath());
		assertEquals(expected, contents(copy.openRecordEnum()));
	}

	@Test
	public void aWriteOpenWhenTheProgramQuitsIsWaitedForAndKept() {
		assertEquals(Collections.singletonMap("Late", "1"), contents(engine(transceiver, "Late").openRecordEnum()));
	}

	@Test
	public void abortDropsWhatTheEngineTransactionWrote() {
		RecordSetEngine work = engine(transceiver, "Work");
		Transaction t = work.openTransaction(true);
		Record kept = record("Kept", "1");
		work.addRecord(kept);
		t.commit();
		t = work.openTransaction(true);
		Record dropped = record("Dropped", "2");
		work.addRecord(dropped);
		t.abort();
		// IDs are compared in their Double string form, as getRecordIDsFromDatabase lists them.
		assertFalse(work.getRecordIDsFromDatabase().contains(dropped.getRecordID().toString()));
		assertTrue(work.getRecordIDsFromDatabase().contains(kept.getRecordID().toString()));
		// The stored IDs and the engine's own count both show only the committed record.
		assertEquals(1, work.getNumRecords());
		assertEquals("1", work.openRecord(kept.getRecordID()).openFieldAsString("Text"));
	}

	@Test
	public void propertySetInAnAbortedTransactionIsNotRead() {
		// A property list named Aborted on the Notes tool, unset until the transaction below.
		PropertyList props = new PropertyList(engine(transceiver, "Notes").getTool(), "Aborted");
		assertNull(props.openPropertyAsString("Color"));
		props.openTransaction();
		props.setProperty("Color", "red");
		props.abort();
		assertNull(props.openPropertyAsString("Color"));
	}

	@Test
	public void telespaceTransactionsCommitAndAbort() throws Exception {
		RecordSetEngine hits = engine(transceiver, "Hits");
		// Two increases leave the counter's record in Hits with Count 2, the only record the
		// checks below allow.
		Counter counter = new Counter(hits);
		counter.increase();
		counter.increase();
		Telespace space = hits.getTool().getTelespace();
		// A telespace transaction, not the engine's, covers this add; its abort must drop the
		// record from both store and engine.
		Transaction t = space.openTransaction(false);
		Record dropped = record("Dropped", "2");
		hits.addRecord(dropped);
		t.abort();
		assertEquals(1, hits.getRecordIDsFromDatabase().size());
		assertFalse(hits.getRecordIDsFromDatabase().contains(dropped.getRecordID().toString()));
		// the engine holds just the committed record, as after its own abort
		assertEquals(1, hits.getNumRecords());
		assertEquals("2", hits.openRecordEnum().openNext().openFieldAsString("Count"));
		// Reads the published Count straight from record_fields; engine and field names are stored
		// encoded, hence encodeSqlString.
		PreparedStatement st = RecordSetEngine.getCommonConnection().prepareStatement(
				"SELECT value FROM record_fields WHERE engine = ? AND name = ? AND published = 1");
		st.setString(1, RecordSetEngine.encodeSqlString("Hits"));
		st.setString(2, RecordSetEngine.encodeSqlString("Count"));
		ResultSet rs = st.executeQuery();
		assertTrue(rs.next());
		assertEquals("2", rs.getString(1));
		st.close();
		space.openTransaction(true).endRead();
	}

	/** type of each deltas row of the record, in order of insertion. */
	static List deltaTypes(Double id) throws Exception {
		// Deltas are kept on the sync connection; ordering by time_stamp gives insertion order.
		PreparedStatement st = RecordSetEngine.getSyncConnection().prepareStatement(
				"SELECT type, engine, unique_id, recipient FROM deltas WHERE record_id = ? ORDER BY time_stamp");
		st.setString(1, id.toString());
		ResultSet rs = st.executeQuery();
		List l = new ArrayList();
		while (rs.next()) {
			assertEquals("Sync", RecordSetEngine.decodeSqlString(rs.getString(2)));
			// Every row must come from engine Sync, carry a unique_id other than 0:0 and be
			// addressed to recipient *.
			assertFalse("0:0".equals(rs.getString(3)));
			assertEquals("*", rs.getString(4));
			// Each type is kept once in first-seen order, so rows Added, Added, Replaced give
			// [Added, Replaced].
			if (!l.contains(new Integer(rs.getInt(1)))) l.add(new Integer(rs.getInt(1)));
		}
		st.close();
		return l;
	}

	@Test
	public void synchronisedChangesWriteDeltas() throws Exception {
		RecordSetEngine sync = engine(transceiver, "Sync");
		Transaction t = sync.openTransaction(true);
		Record local = record("Local", "1"), shared = record("Shared", "1");
		// The false argument adds without a delta, so local must have no deltas rows.
		sync.addRecord(local, false);
		sync.addRecord(shared);
		sync.replaceRecord(shared.getRecordID(), record("Shared", "2"));
		sync.removeRecord(shared.getRecordID());
		t.commit();
		assertEquals(new ArrayList(), deltaTypes(local.getRecordID()));
		List types = new ArrayList();
		types.add(new Integer(RecordSetEngine.Added));
		types.add(new Integer(RecordSetEngine.Replaced));
		types.add(new Integer(RecordSetEngine.Removed));
		// The shared record's add, replace and remove each leave their own delta type, in that
		// order.
		assertEquals(types, deltaTypes(shared.getRecordID()));
	}

	@Test
	public void coreAddKeepsTheRecordsIdAndAnUnreadableDataDeltaStoresNothing() throws Exception {
		RecordSetEngine core = engine(transceiver, "Core");
		Transaction t = core.openTransaction(true);
		// Built with ID 77; addRecordCore must store it under that ID, as openRecord(77) checks.
		Record r = new Record(new Double(77));
		r.setFieldAsString("Text", "1");
		core.addRecordCore(r);
		t.commit();
		assertEquals("1", core.openRecord(new Double(77)).openFieldAsString("Text"));

		// A Reader that fails on its first read, as a lost connection would.
		Reader cut = new Reader() {
			public int read(char[] b, int off, int len) throws IOException {
				throw new IOException("connection lost");
			}

			public void close() {
			}
		};
		try {
			// Record ID 78.0 with encoded field, engine, tool and space names; the delta's data
			// comes from the failing reader.
			core.processDataDelta(RecordSetEngine.encodeSqlString("Text"), "78.0", RecordSetEngine.encodeSqlString("Core"),
					RecordSetEngine.encodeSqlString(TOOL), RecordSetEngine.encodeSqlString(SPACE), 5, RecordSetEngine.Added, cut);
			// Reached only if processDataDelta let the read go without an IOException.
			fail();
		} catch (IOException expected) {
		}
		// After the failed read, record 78 is in neither the engine nor the database.
		assertFalse(core.hasRecord(new Double(78)));
		assertFalse(core.getRecordIDsFromDatabase().contains("78.0"));
	}

	@Test
	public void filteredEnumerationSortsItsMatches() {
		RecordSetEngine sorted = engine(transceiver, "Sorted");
		Transaction t = sorted.openTransaction(true);
		// Title and Kind pairs: x has Kind z and is filtered out, and the rest go in as c, a, b.
		String[][] rows = { { "c", "k" }, { "x", "z" }, { "a", "k" }, { "b", "k" } };
		for (int i = 0; i < rows.length; i++) {
			Record r = record(rows[i][0], "");
			r.setFieldAsString("Kind", rows[i][1]);
			sorted.addRecord(r);
		}
		t.commit();
		StringBuffer titles = new StringBuffer();
		for (RecordEnum en = sorted.openRecordEnumWithNameAndValueSortBy("Kind", "k", "Title"); en.hasMore();)
			titles.append(en.openNext().openFieldAsString("Title"));
		// Matches on Kind k come back sorted by Title, so a, b, c despite insertion order.
		assertEquals("abc", titles.toString());
	}

	@Test
	public void recordSetInAFieldMountsOnAnEngineWithoutATool() {
		// This engine belongs to no tool or space; it is filled directly, then mounted as the
		// record-set field Items of a plain record.
		RecordSetEngine light = new RecordSetEngineLight();
		light.addRecord(record("One", LONG));
		light.addRecord(record("Two", "2"));
		Record holder = new Record();
		holder.setFieldAsRecordSet("Items", light);
		Map expected = new HashMap();
		expected.put("One", LONG);
		expected.put("Two", "2");
		// Read back through the field, the records include the 150-character value unchanged.
		assertEquals(expected, contents(holder.openFieldAsRecordSet("Items").openRecordEnum()));
	}
}
