package com.zenletia.jamx;

import com.zenletia.jpeer.Misc;
import com.zenletia.jpeer.StorageManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * a db manager for caching of only virtual fields that should be persistent
 */
public abstract class DBAccess {
	
	/** the connection to a local db where cached files are stored in a cache table */
	protected static Connection conn;
	
	/**
	 * opens the connection to the local db and deletes the cached files in the cache table
	 * <p>
	 * @return the connection on return
	 */
	protected synchronized static Connection getConnection() {
		// Opened once, lazily. cached_fields is emptied on first open, so cached entries last for
		// one program run only. The count serves only the trace. If opening fails, conn stays null
		// and the next call tries again.
		if (conn == null) {
			try {
				// Load the database driver
				Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
				// Get a connection to the Derby database "cachedb"
				conn = DriverManager.getConnection("jdbc:derby:"+StorageManager.getDataPath()+"cachedb");
				// Autocommit is off, so every write below commits explicitly.
				conn.setAutoCommit(false);
				Statement stmt = conn.createStatement();
				ResultSet countSet = stmt.executeQuery("SELECT count(*) FROM cached_fields");
				countSet.next();
				int count = countSet.getInt(1);
				stmt.close();
				stmt = conn.createStatement();
				stmt.executeUpdate("DELETE FROM cached_fields");
				stmt.close();
				conn.commit();
				Misc.trace("Database for cached fields has been opened ("+count+" expired record(s) have been discarded)");
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		return conn;
	}
	
	/**
	 * saves an URL as non-volatile in the cache
	 * <p>
	 * @param id the unique URL
	 * @param value the file to cache
	 */
	public static void saveVirtualField(String id, String value) {
		// save
		Connection conn = getConnection();
		// Without a connection (its failure is printed) nothing is saved, as when the INSERT fails.
		if (conn == null) {
			return;
		}
		// Synchronizing on the shared connection serializes statements from all callers.
		synchronized(conn) {
			try {
				PreparedStatement pst = conn.prepareStatement("INSERT INTO cached_fields (id, value) VALUES (?, ?)");
				pst.setString(1,id);
				pst.setString(2,value);
				pst.executeUpdate();
				pst.close();
				conn.commit();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * gets the former cached URL file 
	 * @param id the URL to find in the cache
	 * @return the cached file or null when not found
	 */
	public static String getVirtualField(String id) {
		// check
		Connection conn = getConnection();
		if (conn == null) {
			return null;
		}
		synchronized(conn) {
			String result = null;
			try {
				// Returns the value of the first matching row, or null.
				PreparedStatement pst = conn.prepareStatement("SELECT value FROM cached_fields WHERE id = ?");
				pst.setString(1,id);
				ResultSet set = pst.executeQuery();
				if (set.next()) {
					 result = set.getString(1);
				}
				pst.close();
				return result;
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return result;
		}
	}
	
	/**
	 * determines whether or not the creation of an index is nescessary
	 * <p>
	 * @param args command line arguments ("index" when yes)
	 */
	public static void main(String[] args) {
		// args[0] is the data directory; the database and its table are created there if they do not
		// exist.
		try {
			Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
			// Get a connection to the Derby database "cachedb".
			// If one does not exist, create it.
			Connection conn = DriverManager.getConnection("jdbc:derby:"+args[0]+"/cachedb;create=true");
			conn.setAutoCommit(false);
			Misc.trace("die Datenbankverbindung ist erfolgreich hergestellt worden");
			// A new database gets the table that getConnection reads, with the index dropped below.
			if (!conn.getMetaData().getTables(null, null, "CACHED_FIELDS", null).next()) {
				Statement st = conn.createStatement();
				st.executeUpdate("CREATE TABLE cached_fields (id VARCHAR(100), value CLOB(1G))");
				st.executeUpdate("CREATE INDEX idx_cached_fields ON cached_fields(id)");
				st.close();
				conn.commit();
				Misc.trace("Datentabelle 'cached_fields' erstellt");
			}
			
			if ((args.length > 1) && args[1].equals("index")) {
				Misc.trace("Datentabelle 'cached_fields' wird indiziert");
				Statement pst = conn.createStatement();
				// DROP INDEX fails when the index is absent (the table is made with it); the
				// SQLException then skips the CREATE.
				pst.executeUpdate("DROP INDEX idx_cached_fields");
				pst.close();
				Misc.trace("Index gel\u221a\u2202scht");
				pst = conn.createStatement();
				pst.executeUpdate("CREATE INDEX idx_cached_fields ON cached_fields(id)");
				pst.close();
				Misc.trace("Index erstellt");
				conn.commit();
			} else {
				Misc.trace("Unbekanntes Kommando");
			}
			// Discards anything uncommitted; after the commit above nothing remains to discard.
			conn.rollback();
			conn.close();
			Misc.trace("die Datenbankverbindung ist erfolgreich geschlossen worden");
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e2) {
			Misc.error("der Datenbanktreiber ist nicht gefunden worden (keine Klasse verfuegbar)");
		}
	}
}
