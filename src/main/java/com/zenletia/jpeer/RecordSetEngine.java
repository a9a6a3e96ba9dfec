/*
 * Keeps the records of one named engine as versioned field rows in an embedded Derby database,
 * with an in-memory set of live record ids and a cache of opened records beside it. All engines
 * created with a tool and telespace share one static connection. A field change unpublishes the
 * current row and inserts the value at the next version. A removal marks rows deleted. When the
 * synchronize flag is set, each change also writes a row to the deltas table. Incoming deltas go
 * through processDataDelta, which commits and returns a task that raises the change notification.
 */
package com.zenletia.jpeer;

import de.belvotia.util.ElementWrapper;

import com.zenletia.helper.Base64;
import com.zenletia.helper.UniqueIDGenerator;
import com.zenletia.jamx.CommServices;
import com.zenletia.relay.Server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.WeakHashMap;

import org.ixnorix.CEStringComparator;
import org.ixnorix.DatumTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A data engine containing XML records.
 */

public class RecordSetEngine extends Component {
    public static boolean CACHED_DEFAULT = true;

    /**
     * If true records are opened lazily, without reading their fields.
     */
    public static boolean LAZY_DEFAULT = false;
    
    protected static final boolean DEBUG_MODE = false;

    /**
     * Used as the lock that serialises terminateAll against an engine opening the common
     * connection; only that engine is ever added.
     */
    protected static Collection instances = new HashSet();
	/** Every engine on the common connection, so that a rollback of it reaches their ids and caches. */
	protected static Map engines = new WeakHashMap();
	/**
	 * Opened by the first engine's init with auto-commit off and read-uncommitted isolation. Every
	 * later engine's conn is this same object, and getCommonDataLock returns it as a lock.
	 */
	protected static Connection commonConn;
    /**
     * A second connection to the same database with the same settings, opened alongside commonConn
     * or on demand by getSyncConnection.
     */
    protected static Connection syncConn;
	/**
	 * The data path with "db" appended, set by the constructor and init; getSyncConnection builds
	 * its URL from it.
	 */
	protected static String dbPath;
	
	/**
	 * Normally the same object as commonConn; stays null when the connection could not be opened.
	 */
	protected Connection conn;
	/**
	 * Non-null from openTransaction(boolean) until commit, endRead or abort succeeds; isLocked and
	 * terminateEngine read it.
	 */
	protected Transaction transaction;
	/**
	 * Maps a record id string to its Record; an entry is dropped whenever rows of that record
	 * change, and the whole map is cleared on abort.
	 */
	protected Map cache;
	/**
	 * Id strings of records that have at least one published, undeleted row for this telespace,
	 * tool and engine.
	 */
	protected Set ids;
	/**
	 * Set by each add, remove and replace call and never reset, so a later direct call to a core
	 * method uses the value the last one left.
	 */
	protected boolean synchro = false;

    /**
     * Change types written to the deltas type column and passed to onRecordSetChanged.
     */
    public static final int Added = 0;
    public static final int Removed = 1;
    public static final int Replaced = 2;
    public static final int AllRemoved = 3;

    public static Connection getCommonConnection() 
    {
        return commonConn;
    }

    /**
     * Opens syncConn on first use from dbPath. If opening fails, the stack trace is printed and
     * null is returned, and the next call tries again.
     */
    public static synchronized Connection getSyncConnection()
    {
        if (syncConn ==null )
        {
			try
            {
				syncConn = DriverManager.getConnection("jdbc:derby:" + dbPath);
	            syncConn.setAutoCommit(false);
    	        syncConn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			}		
            catch(SQLException ex) {
				ex.printStackTrace();
			}
		}
		return syncConn;
    }
	
	public static synchronized void closeSyncConnection()
	{
		// syncConn is cleared only after close succeeds, so after a failed close getSyncConnection
		// hands out the same connection again.
		if(syncConn != null) {
			try {
				syncConn.close();
                syncConn = null;
			}
			catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
	}

	public void setSynchronize(boolean syn) 
    {
		this.synchro = syn;
    }

	public boolean isSynchronized()
    {
	    return this.synchro;
    }
	
	/**
	 * Waits until no engine holds an open transaction, then rolls back and closes each distinct
	 * connection the engines returned, and finally does the same for syncConn. Pending uncommitted
	 * work is discarded, not committed.
	 */
	public static void terminateAll() 
    {
		synchronized(instances) {
			Iterator i;
			// Every engine on the common connection is waited on, not only the one that opened it.
			synchronized(engines) {
				// The keys are copied so the waits in terminateEngine run without holding the
				// engines lock, which abortTransaction also takes.
				i = new ArrayList(engines.keySet()).iterator();
			}
			// A set, so the shared connection that every engine returns is rolled back and closed
			// once.
			Set conns = new HashSet();
			while (i.hasNext()) conns.add(((RecordSetEngine)i.next()).terminateEngine());
			instances = null;
			for (Iterator j = conns.iterator(); j.hasNext();) {
				Connection c = (Connection)j.next();
				try {
					// Taking the connection's monitor waits for commitTransaction or
					// abortTransaction to finish before the rollback.
					if (c != null) synchronized (c) {
						c.rollback();
						c.close();
					}
				}
				catch (SQLException ex) {
					ex.printStackTrace();
				}
			}
		}
	    // syncConn is set to null only if both rollback and close succeed.
	    if (syncConn != null) try {
            syncConn.rollback();
			syncConn.close();
		    syncConn = null;
        }
	    catch (SQLException ex) {
        	  ex.printStackTrace();
        }
	}
	
	/**
	 * Polls every 100 ms until transaction is null, which means commit, endRead or abort has run
	 * on another thread. It then returns this engine's connection for terminateAll to close. An
	 * interrupt ends the wait early, and the connection is still returned.
	 */
	public Connection terminateEngine()
    {
		try {
			if (transaction != null) {
				Misc.trace("Warte auf Transaktion von " + getTool().getTelespace().getName() + '/' + 
					getTool().getName() + '/' + getName());
			}
			for (; transaction != null; Thread.sleep(100));
		}
		catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		return conn;
	}

	/**
	 * Opens the common connection and syncConn only when no common connection exists yet; later
	 * engines reuse commonConn. Communication service 2 is disabled while this runs and enabled
	 * again at the end, also after a caught SQL or driver error.
	 */
	protected void init(String path) {
        CommServices.disable(2);
		// cache and ids are created before any connection work, so they exist even when opening
		// fails.
		cache = new HashMap();
		this.ids = new HashSet();
	    if (commonConn == null) {
			synchronized(instances) {
				// Only the engine that opens the common connection registers here. Later engines
				// reuse commonConn and are not added; terminateAll waits on the transaction of
				// every engine in engines.
				instances.add(this);
			}
			// dbPath is static, so this sets it for every engine.
			this.dbPath = path;
		    try {
				// Loads the embedded Derby driver. If it is missing, conn stays null and the id
				// load below is skipped.
				Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
	            commonConn = this.conn = DriverManager.getConnection("jdbc:derby:" + path);
				this.conn.setAutoCommit(false);
		        this.conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		        if(syncConn == null) {
                    syncConn = DriverManager.getConnection("jdbc:derby:" + path);
                    syncConn.setAutoCommit(false);
                    syncConn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                }
			}
			catch(ClassNotFoundException ex) {
            	System.err.println("Der JDBC-Treiber (Klasse) wurde nicht gefunden");
        	}
			catch(SQLException ex) {
				System.err.println("Eine SQL-Ausnahme wurde abgefangen");
				ex.printStackTrace();
			}
		}
		else this.conn = commonConn;		
		// Every engine is entered, including those that reuse commonConn. The weak map lets an
		// engine drop out once nothing else refers to it.
		synchronized(engines) {
			engines.put(this, null);
		}

		// ids is loaded from the database only here and on abort. Afterwards it is kept current in
		// memory by the add, remove, replace and delta methods.
		if (this.conn != null) init();
        CommServices.enable(2);
	}

	/**
	 * Logs three counts over the whole record_fields table, across every telespace, tool and
	 * engine: current rows, rows with published = 0, and deleted rows. A removed record's rows
	 * have both published = 0 and deleted = 1, so they appear in the second and third figures.
	 */
	protected void infoAboutRecords() {
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM record_fields WHERE published = 1");
			rs.next();
			int noPublished = rs.getInt(1);
			stmt.close();
			Misc.trace("===== Database =====\nPublic fields: " + noPublished);

			stmt = conn.createStatement();
			rs = stmt.executeQuery("SELECT COUNT(*) FROM record_fields WHERE published = 0");
			rs.next();
			int noOverriden = rs.getInt(1);
			stmt.close();
			Misc.trace("Overriden fields: " + noOverriden);

			stmt = conn.createStatement();
			rs = stmt.executeQuery("SELECT COUNT(*) FROM record_fields WHERE deleted = 1");
			rs.next();
			int noDeleted = rs.getInt(1);
			stmt.close();
			Misc.trace("Deleted fields: " + noDeleted);
		}
		catch (SQLException ex) {
			System.err.println("Eine SQL-Ausnahme wurde abgefangen");
			ex.printStackTrace();
		}
	}

	/**
	 * Logs the number of delta rows and their summed size column divided by 1024, rounded down, so
	 * a total of 1500 shows as 1K. On an empty table, SUM yields SQL NULL, which getInt reads as
	 * 0.
	 */
	protected void infoAboutDeltas() {
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM deltas");
			rs.next();
			int count = rs.getInt(1);
			stmt.close();

			stmt = conn.createStatement();
			rs = stmt.executeQuery("SELECT SUM(size) FROM deltas");
			rs.next();
			int sum = rs.getInt(1);
			stmt.close();

Misc.trace("Pending deltas: " + count + " (" + (sum / 1024) + "K)");
		}
		catch (SQLException ex) {
			System.err.println("Eine SQL-Ausnahme wurde abgefangen");
			ex.printStackTrace();
		}
	}

	/**
	 * Counts distinct record ids that have at least one unpublished row, in any engine; returns -1
	 * after an SQL error.
	 */
	public int getNoExpiredFields()
 	{
		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT COUNT(DISTINCT record_id) FROM record_fields WHERE published = 0");
			rs.next();
			int noExpired = rs.getInt(1);
			stmt.close();
			return noExpired;
		}
		catch (SQLException ex) {
			System.err.println("Eine SQL-Ausnahme wurde abgefangen");
			ex.printStackTrace();
		}
		return -1;
	}

	/**
	 * Permanently deletes every row with published = 0, superseded versions and removed records
	 * alike, for all engines, issuing one DELETE per record id. It then commits the shared
	 * connection, which also commits any other pending work on it.
	 */
	public void removeExpiredFields() {
		try {
			Collection rids = new HashSet();
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery("SELECT DISTINCT record_id FROM record_fields WHERE published = 0");
            while (rs.next()) {
				String s = rs.getString(1);
				rids.add(s);
			}
			stmt.close();
			stmt = conn.createStatement();
			// Queried only for the trace line below.
			rs = stmt.executeQuery("SELECT COUNT(DISTINCT record_id) FROM record_fields WHERE published = 0");
			rs.next();
			int noExpired = rs.getInt(1);
			stmt.close();
			Misc.trace("Records to delete: " + noExpired);

			for (Iterator i = rids.iterator(); i.hasNext();) {
				PreparedStatement pst = conn.prepareStatement("DELETE FROM record_fields WHERE published = 0 AND record_id = ?");
				Object ob = i.next();
				pst.setString(1, ob.toString());
				pst.executeUpdate();
				pst.close();
			}
			conn.commit();
			Misc.trace("Expired fields removed");
        }
		catch (SQLException ex) {
			System.err.println("Eine SQL-Ausnahme wurde abgefangen");
			ex.printStackTrace();
		}
	}

	/**
	 * Command-line maintenance of the database at args[0], created if absent. "clear" empties both
	 * tables, "shutdown" stops Derby for that database, "create" builds the tables and indexes,
	 * and "index" rebuilds the indexes. Any exception, including a missing args[0], is printed and
	 * ends the run.
	 */
	public static void main(String[] args) {
	try {
		Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
		Connection conn = DriverManager.getConnection("jdbc:derby:" + args[0] + ";create=true");
		conn.setAutoCommit(false);
		Misc.trace("Verbindung zur Datenbank hergestellt");

		 if(args.length > 1 && args[1].equals("clear")) {
			Misc.trace("Daten werden geloescht");
			PreparedStatement st = conn.prepareStatement("DELETE FROM record_fields");
			st.executeUpdate();
			st.close();

			st = conn.prepareStatement("DELETE FROM deltas");
			st.executeUpdate();
			st.close();

			conn.commit();
		}
		else if(args.length > 1 && args[1].equals("shutdown")) {
			Misc.trace("Datenbank wird geschlossen");
			try {
				// Derby reports a completed shutdown by throwing, so conn normally keeps the first
				// connection, which is closed at the end.
				conn = DriverManager.getConnection("jdbc:derby:" + args[0] + ";shutdown=true");
			}
			catch (SQLException ex) {
				// A completed shutdown is reported by this exception.
				Misc.trace(ex.getMessage());
			}
		}
		else if(args.length > 1 && args[1].equals("create")) {
			Misc.trace("Datenbank wird hergestellt");

			Statement stmt = conn.createStatement();
			// unique_id and recipient are added by ALTER afterwards; their defaults '0:0' and '*'
			// apply to rows inserted without them.
			stmt.executeUpdate("CREATE TABLE deltas (telespace VARCHAR(100), tool VARCHAR(100), engine VARCHAR(100), record_id VARCHAR(100), name VARCHAR(100), version DECIMAL, type INTEGER, time_stamp BIGINT, size INTEGER)");
			stmt.close();

			stmt = conn.createStatement();
			stmt.executeUpdate("ALTER TABLE deltas ADD COLUMN unique_id VARCHAR(100) DEFAULT '0:0'");
			stmt.close();

			stmt = conn.createStatement();
			// One row per field version: published = 1 marks the current value, and deleted = 1
			// marks a removed record.
			stmt.executeUpdate("CREATE TABLE record_fields (telespace VARCHAR(100), tool VARCHAR(100), engine VARCHAR(100), record_id VARCHAR(100), name VARCHAR(100), value CLOB(1G), version DECIMAL, published INTEGER, deleted INTEGER)");
			stmt.close();

			stmt = conn.createStatement();
			stmt.executeUpdate("CREATE INDEX idx_record_fields ON record_fields (record_id, telespace, tool, engine, name)");
			stmt.close();

			stmt = conn.createStatement();
			stmt.executeUpdate("CREATE INDEX idx_deltas ON deltas (record_id, telespace, tool, engine, name)");
			stmt.close();

			stmt = conn.createStatement();
			// For DDL, executeUpdate returns 0, so each traced count here and below is 0.
			int cnt = stmt.executeUpdate("ALTER TABLE deltas ADD COLUMN recipient VARCHAR(100) DEFAULT '*'");
			Misc.trace("Bearbeitet: " + cnt);

			stmt.close();

			conn.commit();
		}
		else if (args.length > 1 && args[1].equals("index")) {
			Misc.trace("Datentabelle 'record_fields' wird indiziert");
			Statement stmt = conn.createStatement();
			// DROP INDEX throws if the index is absent (create makes both), and the exception skips
			// every later step, including the commit.
			int cnt = stmt.executeUpdate("DROP INDEX idx_record_fields");
			stmt.close();
			Misc.trace("Index gel\u221a\u2202scht: " + cnt);

			stmt = conn.createStatement();
			// The rebuilt index adds published and deleted to the key, the columns the engine's
			// queries filter on.
			cnt = stmt.executeUpdate("CREATE INDEX idx_record_fields ON record_fields (record_id, telespace, tool, engine, name, published, deleted)");
			stmt.close();
			Misc.trace("Index erstellt: " + cnt);

			Misc.trace("Datentabelle 'deltas' wird indiziert");

			stmt = conn.createStatement();
			cnt = stmt.executeUpdate("DROP INDEX idx_deltas");
			stmt.close();
			Misc.trace("Index gel\u221a\u2202scht: " + cnt);

			stmt = conn.createStatement();
			cnt = stmt.executeUpdate("CREATE INDEX idx_deltas ON deltas (record_id, telespace, tool, engine, name)");
			stmt.close();
			Misc.trace("Index erstellt: " + cnt);

			conn.commit();
		}
		else {
			Misc.trace("Unbekanntes Kommando");
		}
		conn.close();
	}
	catch (Exception ex) {
		ex.printStackTrace();
	}
}

	/**
	 * Replaces ids with a fresh load from the database; abort and abortTransaction call it after a
	 * rollback.
	 */
	protected void init() {
		ids = getRecordIDsFromDatabase();
	}
	
	public int getNumRecords()
    {
		return ids.size();
	}
	
	/**
	 * Answers from the in-memory id set without a query.
	 */
	public boolean hasRecord(String rid) 
    {
		return ids.contains(rid);
	}
	
	/**
	 * The record gets a fresh id but is not stored. addRecord(Record, boolean) would replace this
	 * id with another generated one.
	 */
	public Record createRecord() {
		Record r = new Record(this);
		r.setRecordID(generateUniqueID());
		return r; 
	}

	
	public static void openTransaction() throws SQLException
    {
		synchronized(commonConn) {
			Connection c = commonConn;
		}
	}

	/**
	 * Commits all pending work on the shared connection, for every engine, under its monitor. If
	 * no engine has opened the connection, synchronizing on null throws NullPointerException.
	 */
	public static void commitTransaction() throws SQLException 
    {
		synchronized(commonConn) {
			commonConn.commit();
		}
	}

	/**
	 * Rolls back all pending work on the shared connection, then reloads ids and clears the cache
	 * of each engine using it, so none keeps ids of rows that were never committed.
	 */
	public static void abortTransaction() {
		synchronized(commonConn) {
			try {
				commonConn.rollback();
				// As after an engine's own abort: the rolled back rows leave every engine's ids and cache.
				synchronized(engines) {
					for (Iterator i = engines.keySet().iterator(); i.hasNext();) {
						RecordSetEngine e = (RecordSetEngine)i.next();
						// Engines whose conn is not the shared connection, such as one whose
						// connection never opened, keep their state.
						if (e.conn == commonConn) {
							e.init();
							e.cache.clear();
						}
					}
				}
			}
			catch (SQLException ex) {
				System.err.println("Eine SQL-Ausnahme wurde abgefangen");
				ex.printStackTrace();
			}
		}	
	}
	
	/**
	 * Marks the engine busy and disables communication service 1 until commit, endRead or abort.
	 * Only the latest Transaction is kept, so a second call replaces the first.
	 */
	public synchronized Transaction openTransaction(boolean write) 
    {
        CommServices.disable(1);
		transaction = new Transaction(write, this);
		return transaction;
	}

	/**
	 * Commits the shared connection, so other engines' pending work is committed too. If the
	 * commit throws, transaction stays set and service 1 stays disabled, and terminateEngine keeps
	 * waiting.
	 */
	public void commit() 
    {
	    try {
			conn.commit();
			transaction = null;
            CommServices.enable(1);
		}
		catch (SQLException ex) {
			System.err.println("Eine SQL-Ausnahme wurde abgefangen");
			ex.printStackTrace();
		}
	}

	/**
	 * Ends a read transaction without touching the database; pending writes stay uncommitted on
	 * the shared connection.
	 */
	public void endRead() 
    {
		transaction = null;
        CommServices.enable(1);
	}

	/**
	 * The rollback discards pending work of every engine on the shared connection, but only this
	 * engine reloads its ids and clears its cache; abortTransaction does this for all. On an SQL
	 * error, transaction stays set.
	 */
	public void abort() 
    {
	    try {
			conn.rollback();
			// The rolled back rows leave the id set and the cache as well.
			init();
			cache.clear();
			transaction = null;
            CommServices.enable(1);
		}
		catch (SQLException ex) {
			System.err.println("Eine SQL-Ausnahme wurde abgefangen");
			ex.printStackTrace();
		}
	}

	public void addRecordCore(Record r)
    {
		addRecordCore(r, null);
	}


	/**
	 * Inserts every field of r as version 1, published and not deleted, under this engine's names
	 * and keyed by rid. A non-null rid is also written onto r. Nothing is committed here. Existing
	 * rows are not checked, so the id must not already have current rows; addRecord(Record,
	 * Double) checks hasRecord first.
	 */
	public void addRecordCore(Record r, String rid) {
		try {
			if (rid != null) r.setRecordID(rid);
			else rid = r.getRecordID().toString();
			for (Iterator i = r.getFieldNames(); i.hasNext();) {
				String name = (String)i.next();
				String value = r.getField(name).toString();
				PreparedStatement pst = conn.prepareStatement("INSERT INTO record_fields " +
					"(record_id, name, value, version, published, deleted, telespace, tool, engine)" +
					" VALUES (?, '" + encodeSqlString(name) + "', ?, 1, 1, 0, '" + 
					encodeSqlString(getTool().getTelespace().getName()) + "', '" +
					encodeSqlString(getTool().getName()) + "', '" + 
					encodeSqlString(getName()) + "')");
				pst.setString(1, rid);
				pst.setString(2, value);
				pst.executeUpdate();
				pst.close();
				// value.length() counts chars, so "abc" posts size 3; processDataDelta on the
				// receiving side reads exactly that many chars.
				if (isSynchronized()) postDataDelta(rid, name, Added, 1, value.length());
				// Cache and id set are updated per field, so a record with no fields writes no
				// rows and its id is not added.
				cache.remove(rid);
				this.ids.add(rid);
			}
		}
		catch (SQLException ex) {
			System.err.println("Eine SQL-Ausnahme wurde abgefangen");
			ex.printStackTrace();
		}
	}

	/**
	 * Soft delete: current rows get published = 0 and deleted = 1 and stay in the table until
	 * removeExpiredFields. One delta is posted for the whole record, with this.name in its name
	 * column and size 0. Nothing is committed here.
	 */
	public void removeRecordCore(String rid)
    {
		try {
			PreparedStatement stmt = this.conn.prepareStatement("UPDATE record_fields SET published = 0, deleted = 1 " +  
				"WHERE record_id = ? AND published = 1 AND deleted = 0" +
				" AND telespace = '" + encodeSqlString(getTool().getTelespace().getName()) + "'" + 
				" AND tool = '" + encodeSqlString(getTool().getName()) + "'" + 
				" AND engine = '" + encodeSqlString(getName()) + "'");				
			stmt.setString(1, rid);
			stmt.executeUpdate();
			stmt.close();
			if (isSynchronized()) postDataDelta(rid, this.name, Removed, 1, 0);
			this.cache.remove(rid);	
			this.ids.remove(rid);
		}
		catch (SQLException ex) {
            System.err.println("Eine SQL-Ausnahme wurde abgefangen");
			ex.printStackTrace();
		}
	}

	public void replaceRecordCore(String rid, Record replacingRecord)
    {
		replaceRecordCore(rid, replacingRecord, false);
	}
	
	/**
	 * For each field, or only the modified ones when all is false, it reads the current version,
	 * unpublishes that row and inserts the value at version + 1. A field without a current row
	 * starts at 1. For example, a field at version 3 gets a new row at version 4, and the
	 * version-3 row stays with published = 0. Nothing is committed here.
	 */
	public void replaceRecordCore(String rid, Record replacingRecord, boolean all)
    {
		try {
			for (Iterator i = all ? replacingRecord.getFieldNames() : replacingRecord.getModifiedFieldNames(); i.hasNext();) {
				String name = (String)i.next();
				String value = replacingRecord.getField(name).toString();
				int version = 1;
				PreparedStatement stmt = this.conn.prepareStatement("SELECT version FROM record_fields" + 
					" WHERE name = '" + encodeSqlString(name) + "' AND record_id = ?" +
					" AND published = 1 AND deleted = 0" + 
					" AND telespace = '" + encodeSqlString(getTool().getTelespace().getName()) + "'" + 
					" AND tool = '" + encodeSqlString(getTool().getName()) + "'" +
					" AND engine = '" + encodeSqlString(getName()) + "'");
				stmt.setString(1, rid);
				ResultSet rs = stmt.executeQuery();
				if (rs.next()) {
					version = rs.getInt(1) + 1;
					// A second current row is only traced. The version comes from the first row
					// read, and the UPDATE below unpublishes all current rows.
					if (rs.next()) Misc.trace("aktueller Datensatz ist nicht der letzte!");
                    stmt.close();
					
                    stmt = this.conn.prepareStatement("UPDATE record_fields SET published = 0" + 
						" WHERE name = '" + encodeSqlString(name) + "' AND record_id = ?" + 
						" AND published = 1 AND deleted = 0" + 
						" AND telespace = '" + encodeSqlString(getTool().getTelespace().getName()) + "'" + 
						" AND tool = '" + encodeSqlString(getTool().getName()) + "'" +
						" AND engine = '" + encodeSqlString(getName()) + "'");
                    stmt.setString(1, rid);
                    stmt.executeUpdate();
				}
				// Closes the UPDATE statement, or the SELECT when no current row existed.
				stmt.close();
				PreparedStatement pst = this.conn.prepareStatement("INSERT INTO record_fields" +
					" (record_id, name, value, version, published, deleted, telespace, tool, engine)" +
					" VALUES (?, '" + encodeSqlString(name) + "', ?, " + version + ", 1, 0, '" + 
					encodeSqlString(getTool().getTelespace().getName()) + "', '" + encodeSqlString(getTool().getName()) + "', '" + 
					encodeSqlString(getName()) + "')");
				pst.setString(1, rid);
				pst.setString(2, value);
				pst.executeUpdate();
				pst.close();

				if (isSynchronized()) postDataDelta(rid, name, Replaced, version, value.length());
            this.cache.remove(rid);				
			// Adding rid here also makes a replace of a record that had no rows count as present.
			this.ids.add(rid);
			
			}
		}
		catch (SQLException ex) {
			System.err.println("Eine SQL-Ausnahme wurde abgefangen");
			ex.printStackTrace();
		}
	}

	/**
	 * Applies one incoming delta to the rows of the telespace, tool and engine named by sn, tn and
	 * en, then commits the shared connection at once. Removed soft-deletes all current rows of the
	 * record. Any other type versions the named field as replaceRecordCore does, with the value
	 * read from rdr. Returns a task that fires onRecordSetChanged when run, or null when rid is
	 * not a number.
	 */
	public Runnable processDataDelta(final String name, final String rid, String en, String tn, String sn, int size, final int type, final Reader rdr) throws IOException, SQLException
    {
		try {
			// Only checks that rid parses as a number; the anonymous task below parses it again.
			new Double(rid);
		}
		catch (NumberFormatException ex) {
			Misc.error("Bad number format! - '" + rid + '\'');
			return null;
		}
		if (type == Removed) {
			PreparedStatement stmt = conn.prepareStatement("UPDATE record_fields SET published = 0, deleted = 1 " + 
				"WHERE record_id = ? AND published = 1 AND deleted = 0" +
				" AND telespace = ? AND tool = ?" + 
				" AND engine = ?");
			stmt.setString(1, rid);
			stmt.setString(2, sn);
			stmt.setString(3, tn);
			stmt.setString(4, en);
			stmt.executeUpdate();
			stmt.close();
			ids.remove(rid);
		}
		else {
			int version = 1;
			PreparedStatement stmt = conn.prepareStatement("SELECT version FROM record_fields " + 
				"WHERE name = ? AND record_id = ? AND" +
				" published = 1 AND deleted = 0 AND telespace = ? AND tool = ?" + 
				" AND engine = ?");
			stmt.setString(1, name);
			stmt.setString(2, rid);
			stmt.setString(3, sn);
			stmt.setString(4, tn);
			stmt.setString(5, en);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				boolean existed = true;
				version = rs.getInt(1) + 1;
				if (rs.next()) Misc.trace("aktueller Datensatz ist nicht der letzte!");

				stmt.close();
				stmt = conn.prepareStatement("UPDATE record_fields SET published = 0 " + 
					"WHERE name = ? AND record_id = ? AND " + 
					"published = 1 AND deleted = 0 AND telespace = ? AND tool = ?" + 
					" AND engine = ?");
				stmt.setString(1, name);
				stmt.setString(2, rid);
				stmt.setString(3, sn);
				stmt.setString(4, tn);
				stmt.setString(5, en);
				stmt.executeUpdate();
			}
			else {
				boolean existed = false;
			}

			stmt.close();
			PreparedStatement pst = conn.prepareStatement("INSERT INTO record_fields " + 
				"(record_id, name, value, version, published, deleted, telespace, tool, engine)" +
				" VALUES (?, ?, ?, " + version + ", 1, 0, ?, ?, ?)");
			pst.setString(1, rid);
			pst.setString(2, name);
			// The buffer is sized from Server.getMaxContentLength() up front. writeToString reads
			// exactly size chars from rdr, so size must equal the value length the sender posted.
			pst.setString(3, writeToString(new StringBuffer(Server.getMaxContentLength()), rdr, size));
			pst.setString(4, sn);
			pst.setString(5, tn);
			pst.setString(6, en);
			pst.executeUpdate();
			pst.close();			
			this.ids.add(rid);
		}
		// Commits everything pending on the shared connection, including other engines' work.
		conn.commit();	

		this.cache.remove(rid);
		
		// The task holds its own copies of type and id so it can run after this method returns.
		// Its toString gives telespace:tool:engine:id, or the current time in milliseconds if any
		// part is missing.
		return new Runnable() {
			final protected int changeType = type;
			final protected Double id = new Double(rid);
			final protected RecordSetEngine engine = RecordSetEngine.this;
			public void run() {
				RecordSetEngine.this.onRecordSetChanged(RecordSetEngine.this,
					changeType, new DoubleEnum(id));
			}
			public String toString() {
				try {
					return engine.getTool().getTelespace().getName() + ':' +
						engine.getTool().getName() + ':' +
						engine.getName() + ':' + id;
				}
				catch (NullPointerException ex) {
					return String.valueOf(System.currentTimeMillis());
				}
			}
		};
	}


	/**
	 * Copies size chars from rdr into a pipe connected to in, on a new thread, so the reader of in
	 * receives them as a stream. OutputStream.write keeps only the low 8 bits of each char.
	 */
	protected void writeToStream(PipedInputStream in, final Reader rdr, final int size) throws IOException {
		final PipedOutputStream out = new PipedOutputStream(in);
		new Thread(new Runnable() {
			public void run()
            {
            	try {
                    for (int i = 0; i < size; i++)
                    {
                        out.write(rdr.read());
                    }
                    out.close();
                }
            	catch (IOException ex) {
                	ex.printStackTrace();
            	}
            }
        }).start();

	}

	protected String writeToString(StringBuffer out, Reader rdr, int size) throws IOException
    {
		try {
			// Reads exactly size chars. If the reader throws, the error goes on to processDataDelta's
			// caller and no value is stored.
			for(int i = 0; i < size; i++) out.append((char)rdr.read());
            return out.toString();
		}
		catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		}
	}

	
	/**
	 * Iterates the live id set. Adding or removing a record during the iteration makes the
	 * iterator throw ConcurrentModificationException, which is why removeMultipleRecords collects
	 * ids before removing any.
	 */
	public Iterator getRecordIDs()
    {
		return this.ids.iterator(); 
	}

	/**
	 * Loads the ids that have a current row for this engine. On an SQL error, it returns what was
	 * read so far, possibly an empty set.
	 */
	protected Set getRecordIDsFromDatabase()
    {
		Set res = new HashSet();

		try {
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT DISTINCT record_id FROM record_fields " +
				"WHERE published = 1 AND deleted = 0 AND telespace = '" + 
				encodeSqlString(getTool().getTelespace().getName()) + "' AND tool = '" + 
				encodeSqlString(getTool().getName()) + "' AND engine = '" + encodeSqlString(getName()) + "'");
            while (rs.next()) {
				res.add(rs.getString(1));
			}

			stmt.close();
		}
		catch (SQLException ex) {
			System.err.println("Eine SQL-Ausnahme wurde abgefangen");
			ex.printStackTrace();
		}

		return res;
	}
	
	public Record openRecordCore(String rid)
    {
        return openRecordCore(rid, LAZY_DEFAULT);
	}

	/**
	 * Groups a record's telespace, tool, engine and numeric id. The constructor throws
	 * NumberFormatException for a non-numeric rid.
	 */
	static class RecordInfo {
		public String space;
		public String tool;
		public String engine;
		public Double id;
		public RecordInfo(String sn, String tn, String en, String rid) {
			space = sn;
			tool = tn;
			engine = en;
			id = new Double(rid);
		}
	}

	/**
	 * Returns null for ids not in the id set. In lazy mode it always builds a new field-less
	 * Record and overwrites any cached one. Otherwise it returns the cached record, or builds one
	 * from the current rows and caches it. An id with no current rows yields null and nothing is
	 * cached.
	 */
	protected Record openRecordCore(String rid, boolean lazy)
    {
        if (!this.hasRecord(rid)) return null;
		if (lazy) {
			Record r = new Record(this);
			r.setRecordID(rid);
			r.setLazy(true);
			cache.put(rid, r);
			return r;
		}
		Record r = (Record)this.cache.get(rid);
		if (r != null) return r;

		try {
			PreparedStatement stmt = this.conn.prepareStatement("SELECT name, value FROM record_fields " +
			"WHERE record_id = ? AND published = 1 AND deleted = 0 AND telespace = '" +
			encodeSqlString(getTool().getTelespace().getName()) + "' AND tool = '" + 
			encodeSqlString(getTool().getName()) + "'" + 
			" AND engine = '" + encodeSqlString(getName()) + "'");
			stmt.setString(1, rid);
			ResultSet rs = stmt.executeQuery();
			for (boolean ok = rs.next(); ok; ok = rs.next()) {
				if (r == null) {
					r = new Record(this);
					r.setRecordID(rid);
				}
				// Names are stored Base64 encoded and decoded here; values are stored as given.
				String name = decodeSqlString(rs.getString(1));
				String field = rs.getString(2);
				r.setField(name, field, false);
			}
			if (r != null) cache.put(rid, r);
			stmt.close();
		}
		catch (SQLException ex) {
			System.err.println("Eine SQL-Ausnahme wurde abgefangen");
			ex.printStackTrace();
		}

		return r;
	}

	/**
	 * Reads the names straight from the database, so unsaved fields of r and the cache are
	 * ignored. Duplicates collapse in the set. Returns null after an SQL error.
	 */
	public Iterator getFieldNames(Record r)
    {
		try {
			String id = r.getRecordID().toString();
			PreparedStatement stmt = this.conn.prepareStatement("SELECT DISTINCT name FROM record_fields " +
                        "WHERE record_id = ? AND published = 1 AND deleted = 0 AND telespace = '" +
                        encodeSqlString(getTool().getTelespace().getName()) + "' AND tool = '" + 
                        encodeSqlString(getTool().getName()) + "'" + 
                        " AND engine = '" + encodeSqlString(getName()) + "'");
			stmt.setString(1, id);
			ResultSet rs = stmt.executeQuery();
			Collection names = new HashSet();
			while (rs.next()) {
				String name = decodeSqlString(rs.getString(1));
				names.add(name);
			}
			stmt.close();
			return names.iterator();
		}
		catch (SQLException ex) {
			System.err.println("Eine SQL-Ausnahme wurde abgefangen");
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the first current value of the field. The result is null when the field has no
	 * current row or the query fails; only the missing-row case is traced.
	 */
	public Object getFieldValue(Record r, String fname)
    {
		try {
			String id = r.getRecordID().toString();
			PreparedStatement stmt = this.conn.prepareStatement("SELECT value FROM record_fields " +
                "WHERE name = '" + encodeSqlString(fname) + "' AND record_id = ?" +
				" AND published = 1 AND deleted = 0 AND telespace = '" +
                encodeSqlString(getTool().getTelespace().getName()) + "' AND tool = '" + 
                encodeSqlString(getTool().getName()) + "'" + 
                " AND engine = '" + encodeSqlString(getName()) + "'");
			stmt.setString(1, id);
			ResultSet rs = stmt.executeQuery();
            String res = rs.next() ? rs.getString(1) : null;
			stmt.close();
            if(res == null)
                Misc.trace("Feld '" + fname + "' ist leer (Null)");
			return res;
		}
		catch (SQLException ex) {
			System.err.println("Eine SQL-Ausnahme wurde abgefangen");
			ex.printStackTrace();
		}
		return null;
	}

	protected String generateUniqueID()
    {
	    return Telespace.generateID().toString();
	}
	
	/**
	 * Base64 of the UTF-8 bytes of s, so "ab" becomes "YWI=".
	 */
	protected static String encodeSqlString(String s)
    {
		try {
			return Base64.encodeBytes(s.getBytes("UTF8"));
		}
	    catch (IOException ex) {
			ex.printStackTrace();
	    }
		return null;
	}

	/**
	 * Inverse of encodeSqlString: "YWI=" gives back "ab".
	 */
	public static String decodeSqlString(String s)
    {
		try {
			return new String(Base64.decode(s), "UTF8");
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Addresses the delta to "*", the same value as the recipient column's default.
	 */
	protected void postDataDelta(String rid, String name, int type, int version, int size) throws SQLException
    {
	    postDataDelta(rid, name, type, version, size, "*");
	}
	
	/**
	 * Writes one pending delta row holding Base64 names as in the field rows, the version, the
	 * change type, the current time in milliseconds, the value size in chars, a new id from
	 * UniqueIDGenerator, and the recipient. It is not committed here; it shares the caller's
	 * transaction on the shared connection.
	 */
	protected void postDataDelta(String rid, String name, int type, int version, int size, String recip)
        throws SQLException {
		long t = System.currentTimeMillis();
		PreparedStatement pst = conn.prepareStatement("INSERT INTO deltas " +
			"(record_id, name, telespace, tool, engine, version, type, time_stamp, size, unique_id, recipient) VALUES " +
			"(?, '" + encodeSqlString(name) + "', '" + 
			encodeSqlString(getTool().getTelespace().getName()) + "', '" + 
			encodeSqlString(getTool().getName()) + "', '" + encodeSqlString(getName()) + "', " + 
			version + ", " + type + ", " + t + ", " + size + ", " + 
			"'" + UniqueIDGenerator.generateUniqueID() + "', ?)");
		pst.setString(1, rid);
		pst.setString(2, recip);
		pst.executeUpdate();
		pst.close();
	}
	
	/**
	 * Posts a Replaced delta at version 1 for every field of every record, addressed to the new
	 * member's id. Returns the number of records, or -1 after an SQL error. Deltas posted before
	 * the error remain pending.
	 */
	public int syncToMemberV2(TelespaceMember newMember)
    {
     	int count = 0;
	try{

        RecordEnum recordEnum = openRecordEnum();
        while (recordEnum.hasMore())
        {
            Record r = recordEnum.openNext();
            ++count;
            // one delta per field, addressed to the new member
            Iterator keys = r.getFieldNames();
            while (keys.hasNext())
            {
                String key = (String) keys.next();
                String value = r.openFieldAsString(key);
                postDataDelta(r.getRecordID().toString(), key, Replaced, 1,
                  value.length(), newMember.getID().toString());
            }
        }
        } catch (SQLException ex) { ex.printStackTrace(); count = -1; }
        return count;
	}
	
	/**
	 * The shared connection object serves as the lock; it is null until an engine has opened it.
	 */
	public static Object getCommonDataLock() 
    {
	    return commonConn;
	}

	public Object getDataLock() {
		return conn;
	}

    /**
     * Runs the same index rebuild as main's "index" command on this engine's connection. The final
     * commit also commits any other pending work on the shared connection.
     */
    public void reindex() {
		try {
			Misc.trace("Datentabelle 'record_fields' wird indiziert");
			Statement stmt = conn.createStatement();
			int cnt = stmt.executeUpdate("DROP INDEX idx_record_fields");
			stmt.close();
			Misc.trace("Index gel\u221a\u2202scht: " + cnt);

			stmt = conn.createStatement();
			cnt = stmt.executeUpdate("CREATE INDEX idx_record_fields ON record_fields (record_id, telespace, tool, engine, name, published, deleted)");
			stmt.close();
			Misc.trace("Index erstellt: " + cnt);

			Misc.trace("Datentabelle 'deltas' wird indiziert");

			stmt = conn.createStatement();
			cnt = stmt.executeUpdate("DROP INDEX idx_deltas");
			stmt.close();
			Misc.trace("Index gel\u221a\u2202scht: " + cnt);

			stmt = conn.createStatement();
			cnt = stmt.executeUpdate("CREATE INDEX idx_deltas ON deltas (record_id, telespace, tool, engine, name)");
			stmt.close();
			Misc.trace("Index erstellt: " + cnt);

			conn.commit();
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Loads every record and keeps the ids whose field equals value exactly; the order follows the
	 * id set's iteration.
	 */
	public RecordEnum openRecordEnumWithNameAndValue(String name, String value)
    {
		List l = new ArrayList();
		for(RecordEnum en = openRecordEnum(); en.hasMore();) {
			Record r = en.openNext();
			if(r.openFieldAsString(name).equals(value)) l.add(r.getRecordID());
		}
		return new RecordEnum(new DoubleEnum(l.iterator()), this);
	}
	
	/**
	 * names and values are split by ListBox.explodeList and paired by position; a record is kept
	 * only if every pair matches. An empty names list keeps every record. A values list shorter
	 * than names makes value.next() throw NoSuchElementException.
	 */
	public RecordEnum openRecordEnumWithNamesAndValues(String names, String values)
    {
		List lnames = ListBox.explodeList(names);
		List lvalues = ListBox.explodeList(values);
		List l = new ArrayList();
		for(RecordEnum en = openRecordEnum(); en.hasMore();) {
			Record r = en.openNext();
			boolean add = true;
			for(Iterator name = lnames.iterator(), value = lvalues.iterator(); name.hasNext();) {
				if(!r.openFieldAsString(name.next().toString()).equals(value.next().toString())) {
					add = false;
					break;
				}
			}
			if(add) l.add(r.getRecordID());
		}
		return new RecordEnum(new DoubleEnum(l.iterator()), this);
	}

	/**
	 * Matching records are sorted by field with CEStringComparator. Equal keys compare as -1, so
	 * the TreeSet keeps every record with the same sort value instead of dropping it as a
	 * duplicate.
	 */
	public RecordEnum openRecordEnumWithNameAndValueSortBy(String name, String value, final String field)
    {
		SortedSet l = new TreeSet(new Comparator() {
         	protected CEStringComparator ce = 
            	new CEStringComparator(new CEStringComparator(), 6);
         	public int compare(Object val1, Object val2) {
                Record r1 = (Record)val1;
                Record r2 = (Record)val2;
                int i = ce.compare(r1.openFieldAsString(field), r2.openFieldAsString(field));
                if(i == 0) return -1;
                else return i;
            }
        });
		for(RecordEnum en = openRecordEnum(); en.hasMore();) {
			Record r = en.openNext();
			if(r.openFieldAsString(name).equals(value)) l.add(r);
		}
		return new RecordEnum(l.iterator());
	}

	/**
	 * Same as the single-pair version, with parallel name and value lists; the labelled continue
	 * skips a record at its first mismatch.
	 */
	public RecordEnum openRecordEnumWithNameAndValueSortBy(List names, List values, final String field)
    {
		SortedSet l = new TreeSet(new Comparator() {
         	protected CEStringComparator ce = new CEStringComparator(new CEStringComparator(), 6);
         	public int compare(Object val1, Object val2) {
                Record r1 = (Record)val1;
                Record r2 = (Record)val2;
                int i = ce.compare(r1.openFieldAsString(field), r2.openFieldAsString(field));
                if(i == 0) return -1;
                else return i;
            }
        });
		ITER: for(RecordEnum en = openRecordEnum(); en.hasMore();) {
			Record r = en.openNext();
			for(Iterator names_i = names.iterator(), values_i = values.iterator(); names_i.hasNext();) {
				String name = names_i.next().toString();
				String value = values_i.next().toString();
				if(!r.openFieldAsString(name).equals(value)) continue ITER;
			}
			l.add(r);
		}
		return new RecordEnum(l.iterator());
	}
	
	//
	// DataModel interface
	//
	protected Collection dataModels = new HashSet();

	public RecordSetEngine(String name, Tool tool) {
		super(name, tool);
		if(tool != null && tool.getTelespace() != null) {
            StorageManager sm = StorageManager.getInstance();
			// No separator is added: a data path "/home/x/data/" gives "/home/x/data/db". Without
			// a tool or telespace no database is opened, and conn, cache and ids stay null.
			init(dbPath = sm.getDataPath() + "db");
		}
	}

	/**
	 * Synchronizes on conn, so for an engine without a connection it throws NullPointerException.
	 */
	public boolean isLocked()
    {
		synchronized(conn) {
			return transaction != null;
		}
	}

	public RecordEnum getRecordEnum()
    {
		return openRecordEnum();
	}

	public RecordEnum openRecordEnum()
    {
		return new RecordEnum(openRecordIDEnum(), this);
	}

	public DoubleEnum getRecordIDEnum()
    {
		return openRecordIDEnum();
	}

	public DoubleEnum openRecordIDEnum()
    {
		// The enum gets the live id iterator together with the current count.
		return new DoubleEnum(getRecordIDs(), getNumRecords());
	}

	public Record openRecord(Double id)
    {
		return openRecordCore(id.toString());
	}

    public void removeMultipleRecords(DoubleEnum en)
    {
    	removeMultipleRecords(en, true);
    }

	/**
	 * Ids are collected before any removal, because each removal changes the id set that an enum
	 * from openRecordIDEnum walks.
	 */
	public void removeMultipleRecords(DoubleEnum en, boolean sync) {
		ArrayList recordIDs = new ArrayList();
		while (en.hasMore())
        {
		    Object o = en.openNext();
		    recordIDs.add(o);
		}
		for( Iterator i = recordIDs.iterator(); i.hasNext(); )
        {
		    Double rec = (Double) i.next();
		    removeRecord(rec, sync);
		}
	}

    /**
     * Each record goes through addRecord(Record), so each gets a new id and, with sync on, one
     * delta per field.
     */
    public void addMultipleRecords(RecordEnum en)
    {
		while (en.hasMore()) addRecord(en.openNext());
	}

	public void removeRecord(Double id)
    {
		removeRecord(id, true);
	}

	/**
	 * The sync flag stays set after this call.
	 */
	synchronized public void removeRecord(Double id, boolean sync)
    {
		setSynchronize(sync);
		removeRecordCore(id.toString());
		onRecordSetChanged(this, Removed, new DoubleEnum(id));
    }

	public void addRecord(Record r)
    {
		addRecord(r, true);
	}
	
	/**
	 * Stamps bookkeeping fields, then always gives the record a new generated id, stores it and
	 * fires the Added notification. _ChangeOrder_ starts at 0 and grows by one per add or replace,
	 * so a record arriving with order 4 is stored with 5. With sync set, the modifier and unread
	 * marker are added, and one delta per field is posted.
	 */
	synchronized public void addRecord(Record r, boolean sync)
    {
        r.setEngine(this);
		r.setFieldAsString("_ModifiedLocally_", (new DatumTime()).toString()); // when modified locally
		if(!r.hasField("_Created_")) // leave unchanged if it was posted
            r.setFieldAsString("_Created_", (new DatumTime()).toString()); // time of local creation
		if(r.hasField("_ChangeOrder_")) {
			long order = r.openFieldAsLong("_ChangeOrder_");
			r.setFieldAsLong("_ChangeOrder_", new Long(order + 1));
		}
		else
			r.setFieldAsLong("_ChangeOrder_", new Long(0));
		if(!r.hasField("_Author_")) {
			r.setFieldAsDouble("_Author_", getTool().getTelespace().getTransceiver().getTelespaceMember().getID());
		}
		if(sync) {
			r.setFieldAsDouble("_Modifier_", getTool().getTelespace().getTransceiver().getTelespaceMember().getID());
			r.setFieldAsString("_Unread_", "1");
		}
		// Any id r already had is replaced, so adding the same record twice creates two records.
		Double id = Telespace.generateID();
        r.setRecordID(id.toString());
		setSynchronize(sync);
        addRecordCore(r, id.toString());
		onRecordSetChanged(this, Added, new DoubleEnum(id));		
    }

    /**
     * Keeps the given id and does nothing if that id is present. It posts no delta and fires the
     * change without requesting a UI refresh; importFromElement uses it to keep the stored ids.
     */
    synchronized public void addRecord(Record r, Double id)
    {
    	if (hasRecord(id)) return;  // record already present
		r.setEngine(this);
		r.setFieldAsString("_ModifiedLocally_", (new DatumTime()).toString()); // when modified locally
		if(!r.hasField("_Created_")) // leave unchanged if it was posted
			r.setFieldAsString("_Created_", (new DatumTime()).toString()); // time of local creation
		if(r.hasField("_ChangeOrder_")) {
			long order = r.openFieldAsLong("_ChangeOrder_");
			r.setFieldAsLong("_ChangeOrder_", new Long(order + 1));
		}
		else
			r.setFieldAsLong("_ChangeOrder_", new Long(0));
		if(!r.hasField("_Author_")) {
			r.setFieldAsDouble("_Author_", getTool().getTelespace().getTransceiver().getTelespaceMember().getID());
		}
		r.setRecordID(id.toString());
		setSynchronize(false);
		addRecordCore(r, id.toString());
		onRecordSetChanged(this, Added, new DoubleEnum(id), false);
    }

	public void replaceRecord(Double id, Record r)
    {
		replaceRecord(id, r, true);
	}

	/**
	 * Stamps the same fields as addRecord, then writes every field (all = true) as a new version
	 * under id. With sync set, each tool property whose key starts with "_" + engine name + "$" +
	 * id + "$" is set to "0". For example, engine Tasks with id 42.0 matches "_Tasks$42.0$x".
	 */
	synchronized public void replaceRecord(Double id, Record r, boolean sync)
    {
		r.setEngine(this);
		r.setFieldAsString("_ModifiedLocally_", (new DatumTime()).toString()); // when modified locally
		if(!r.hasField("_Created_")) // leave unchanged if it was posted
			r.setFieldAsString("_Created_", (new DatumTime()).toString()); // time of local creation
		if(r.hasField("_ChangeOrder_")) {
			long order = r.openFieldAsLong("_ChangeOrder_");
			r.setFieldAsLong("_ChangeOrder_", new Long(order + 1));
		}
		else
			r.setFieldAsLong("_ChangeOrder_", new Long(0));
		if(!r.hasField("_Author_")) {
			r.setFieldAsDouble("_Author_", getTool().getTelespace().getTransceiver().getTelespaceMember().getID());
		}
		try {
			if(sync) {
				r.setFieldAsDouble("_Modifier_", getTool().getTelespace().getTransceiver().getTelespaceMember().getID());
				r.setFieldAsString("_Unread_", "1");
				if(getTool() != null) {
					Iterator iter = getTool().getPropertyList().getAllProperties().entrySet().iterator();
					while(iter.hasNext()) {
						Map.Entry entry = (Map.Entry)iter.next();
						String data = (String)entry.getKey();
						if(data.startsWith("_" + getName()
								+ '$' + id + '$'))
							getTool().getPropertyList().setProperty(data, "0");
					}
				}
			}
		}
		catch(NullPointerException npe) {
		}
		r.setRecordID(id.toString());		
		setSynchronize(sync);
		replaceRecordCore(id.toString(), r, true);
		onRecordSetChanged(this, Replaced, new DoubleEnum(id));
    }
	
	/**
	 * Notifies only when the engine has a tool, requesting a UI refresh.
	 */
	public void onRecordSetChanged(RecordSetEngine engine, int type, DoubleEnum ide)
    {
		if(tool != null) onRecordSetChanged(engine, type, ide, true);
	}
	
	/**
	 * Uses only the first id from ide. Scripts of the delegate component are told first. Then,
	 * when the UI is in use, every data model gets the change. For changes other than Added, each
	 * viewer re-selects the row that had focus.
	 */
	public void onRecordSetChanged(RecordSetEngine engine, int type, DoubleEnum ide, boolean fireUI)
    {
		Double id = ide.openNext();
		if(getTool().doesDelegateComponentExist())
        {
		    getTool().openDelegateComponent().getScriptDispatch().onRecordSetChanged(engine, type, id);
        }
		// Only Added changes may refresh the UI. Forcing fireUI off here is what turns on the
		// focus-row re-selection below.
		if(type != Added) fireUI = false;
		if(tool.getTelespace().getTransceiver().uiUsed && tool.getUITool() != null) {
			fireChange(type, id, fireUI);
            for (Iterator i = dataModels.iterator(); i.hasNext();) {
            	DataModelGlue dataModel = (DataModelGlue)i.next();
            	Double idOfFocusRow = null;
            	if(!fireUI && dataModel != null && dataModel.viewer != null) idOfFocusRow = dataModel.viewer.getIDOfFocusRow();
            	if(idOfFocusRow != null && id.doubleValue() != -1) {
                	if(dataModel != null && dataModel.viewer != null) dataModel.viewer.selectSingleRow(idOfFocusRow);
            	}
            }
		}
	}
	
	void fireChange(int type, Double id, boolean fireUI) {
		for(Iterator i = dataModels.iterator(); i.hasNext();) ((DataModelGlue)i.next()).fireChange(type, id, fireUI);
	}
	
	public boolean hasRecord(Double id)
    {
		return hasRecord(id.toString());
	}

	/**
	 * Models are held in a set, so adding an equal glue again has no effect.
	 */
	void setDataModelGlue(DataModelGlue dataModelGlue) {
		dataModels.add(dataModelGlue);
	}

	public static void cleanUp()
    {
	    terminateAll();
	}

	/**
	 * Posts one Replaced Delta per record to the new member through postDelta and returns the
	 * record count.
	 */
	public int syncToMember(TelespaceMember newMember)
    {
		int count = 0;	

		for(RecordEnum recordEnum = openRecordEnum(); recordEnum.hasMore();) {
			Record r = recordEnum.openNext();
			++count;
			postDelta(new Delta(this, r.getRecordID(), Replaced), newMember);
		}

		return count;
	}

	/**
	 * Opens the record, cached or freshly loaded, and marks it read; ids not present are ignored.
	 */
	public void markRead(Double id)
    {
		Record r = openRecord(id);
		if(r != null) r.markRead(true);
	}
	
	/**
	 * Gives the position of id in the id set's iteration order, or -1 if absent. HashSet order is
	 * not fixed, so an index can change after records are added or removed.
	 */
	int getRowIndex(Double id)
    {
		int index = 0;
		for(Iterator i = getRecordIDs(); i.hasNext(); ++index) {
			if(new Double(i.next().toString()).equals(id)) return index;
		}
		return -1;
	}

	public void exportToFile(String filename) {
		exportToFile(filename, null);
	}
	
	/**
	 * Writes all records, or only those having oldField, as a Records XML document in UTF-8 to
	 * filename + "2". It then deletes filename and renames the temporary file over it. On an IO
	 * error while writing, the target file is left untouched.
	 */
	public void exportToFile(String filename, String oldField)
    {
		Document document = Misc.newDocument();
		Element root;
		document.appendChild(root = document.createElement("Records"));
		ElementWrapper records = new ElementWrapper(root);
		for(RecordEnum recordEnum = openRecordEnum(); recordEnum.hasMore();) {
			Record record = recordEnum.openNext();
			if(oldField == null || record.hasField(oldField))
				records.appendContentElement(record.getXMLElement(document));
		}
	    try {
			Writer out = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(filename + "2")), "UTF8");
			Misc.transform(document, out);
			out.close();

			File tempFile = new File(filename + "2");
			if (tempFile.isFile()) {
                File targetFile = new File(filename);
			    targetFile.delete();
				tempFile.renameTo(targetFile);
			}
        }
		catch (IOException ex) {
			System.err.println("IO error: " + ex.toString());
		}	
	}

	public Element exportToElement(Document document)
    {
		return exportToElement(document, null);
	}

	/**
	 * Same selection as exportToFile, but returns a Records element carrying the engine name
	 * instead of writing a file.
	 */
	public Element exportToElement(Document document, String oldField)
    {
		Element rootRecords = document.createElement("Records");
                    rootRecords.setAttribute("EngineName", getName());
		for(RecordEnum recordEnum = openRecordEnum(); recordEnum.hasMore();) {
			Record record = recordEnum.openNext();
			if(oldField == null || record.hasField(oldField)) {
				rootRecords.appendChild(record.getXMLElement(document));
			}
		}
		return rootRecords;
	}

	public void importFromFile(String filename)
    {
		importFromFile(filename, false);
	}

	public void importFromFile(String filename, boolean sync)
    {
		importFromFile(filename, null, sync);
	}
	
	void importFromFile(String filename, String oldField) {
		importFromFile(filename, oldField, true);
	}
	
	/**
	 * Parses the UTF-8 file and passes each Record element, nested ones included, to
	 * addRecord(Record, boolean), so every record gets a new id. Any error is printed and ends the
	 * import; records added before it stay pending on the connection.
	 */
	void importFromFile(String filename, String oldField, boolean sync)
    {
		try {
			Reader in = new InputStreamReader(new BufferedInputStream(new FileInputStream(filename)), "UTF8");
			Document document = Misc.parseDocument(in);
			in.close();
			NodeList nl = document.getElementsByTagName("Record");
			for(int i = 0; i < nl.getLength(); i++) {
				Element e = (Element)nl.item(i);
				Record r = new Record(e);
				addRecord(r, sync);
			}
        }
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void importFromElement(Element e) {
		importFromElement(e, false);
	}
	
	/**
	 * Adds each Record element under its own ID attribute through addRecord(Record, Double), which
	 * skips ids already present. A missing ID attribute reads as "", and that or a non-numeric ID
	 * throws NumberFormatException, which ends the loop.
	 */
	public void importFromElement(Element e, boolean sync)
    {
		try {
			NodeList nl = e.getElementsByTagName("Record");
			for(int i = 0; i < nl.getLength(); ++i) {
				Element ee = (Element)nl.item(i);
				Record r = new Record(ee);
				// Make sure to keep the original ID
				String sid = ee.getAttribute("ID");
				Double id = new Double(sid);
				addRecord(r, id);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}	

}
