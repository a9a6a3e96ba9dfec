/*
 * Runs the command-line entry points of the record store, the value cache and RecordSetIndex
 * directly, then checks what they leave in Derby or print. Captured output comes from swapping a
 * System stream, running the tool and restoring the stream in finally; an empty System.err capture
 * means no stack trace was printed. No tool engine opens the record store in this process, so the
 * first two tests work on temporary folders of their own.
 */
package com.zenletia.jpeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenletia.jamx.DBAccess;
import com.zenletia.jamx.VirtualField;
import com.zenletia.jpeerx.RecordSetIndex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The database tools (RecordSetEngine.main, DBAccess.main, RecordSetIndex.main) and the value cache,
 * in a process where no engine of a tool opens the record store.
 */
public class StoreToolsTest {

	/** Runs r with System.err (where the tools print stack traces) captured and returns it. */
	static String errOf(Runnable r) {
		PrintStream old = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush sends each print into buf at once; the finally below restores the old stream
		// even if r throws.
		System.setErr(new PrintStream(buf, true));
		try {
			r.run();
		} finally {
			System.setErr(old);
		}
		return buf.toString();
	}

	/**
	 * Column names of the named index on table, in the order the metadata returns them; an unknown
	 * index gives an empty list, and Derby keeps unquoted names upper-cased, so callers pass
	 * DELTAS rather than deltas.
	 */
	static List indexColumns(Connection c, String table, String index) throws Exception {
		List l = new ArrayList();
		ResultSet rs = c.getMetaData().getIndexInfo(null, null, table, false, false);
		while (rs.next()) if (index.equals(rs.getString("INDEX_NAME"))) l.add(rs.getString("COLUMN_NAME"));
		rs.close();
		return l;
	}

	@Test
	public void recordStoreCommandsRunOnAFreshDatabase() throws Exception {
		// The db path does not exist yet; create makes the store there.
		final String db = new File(Files.createTempDirectory("jamdb").toFile(), "db").getPath();
		assertEquals("", errOf(() -> RecordSetEngine.main(new String[] { db, "create" })));
		assertEquals("", errOf(() -> RecordSetEngine.main(new String[] { db, "index" })));
		Connection c = DriverManager.getConnection("jdbc:derby:" + db);
		// The index command must give IDX_DELTAS five columns and put PUBLISHED into
		// IDX_RECORD_FIELDS.
		assertEquals(5, indexColumns(c, "DELTAS", "IDX_DELTAS").size());
		assertTrue(indexColumns(c, "RECORD_FIELDS", "IDX_RECORD_FIELDS").contains("PUBLISHED"));
		Statement st = c.createStatement();
		// A row with only record_id set gives clear something to delete.
		st.executeUpdate("INSERT INTO deltas (record_id) VALUES ('1.0')");
		st.close();
		c.close();

		assertEquals("", errOf(() -> RecordSetEngine.main(new String[] { db, "clear" })));
		c = DriverManager.getConnection("jdbc:derby:" + db);
		ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM deltas");
		rs.next();
		assertEquals(0, rs.getInt(1));
		c.close();
		// Shutting the store down must print no stack trace either.
		assertEquals("", errOf(() -> RecordSetEngine.main(new String[] { db, "shutdown" })));
	}

	@Test
	public void cacheStoreIsMadeByItsToolAndKeepsLongValuesWhole() throws Exception {
		final File dir = Files.createTempDirectory("jamcache").toFile();
		// The index command on the folder makes the cache store, which Record reaches once the
		// data path points there.
		assertEquals("", errOf(() -> DBAccess.main(new String[] { dir.getPath(), "index" })));
		StorageManager.setDataPath(dir.getPath() + File.separator);

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 30; i++) sb.append(String.format("%04d ", i));
		String value = sb.toString();
		Record r = new Record();
		r.setFieldAsString("Text", value);
		// A value this long is held as a VirtualField yet reads back whole.
		assertTrue(r.getField("Text") instanceof VirtualField);
		assertEquals(value, r.openFieldAsString("Text"));

		Connection c = DriverManager.getConnection("jdbc:derby:" + dir.getPath() + "/cachedb");
		ResultSet rs = c.createStatement().executeQuery("SELECT value FROM cached_fields");
		assertTrue(rs.next());
		// The cache table's row must hold the complete 150-character value.
		assertEquals(value, rs.getString(1));
		c.close();
	}

	@Test
	public void recordSetIndexSortsAnEngineWithoutATool() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			RecordSetIndex.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		// The output is trimmed and each run of whitespace collapsed to one space before
		// comparing.
		assertEquals("1 1 A Z z", buf.toString().trim().replaceAll("\\s+", " "));
		// No engine opened the store, and closing it must not fail either.
		assertFalse(errOf(RecordSetEngine::cleanUp).contains("Exception"));
	}
}
