package com.zenletia.relay;

import com.zenletia.helper.XMLStream;
import com.zenletia.jpeer.Misc;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class implements a server, which serves as a relay for <code>DeltaFiles</code>
 * and the corresponding member lists.
 */
public abstract class Server
{
	// I M M U T A B L E  C L A S S  C O N S T A N T S

	/** The debugging mode. */
	protected static final boolean DEBUG = true;

	/** The maximum length of the data (without the header and command characters). */
	protected static final int CONTENT_LENGTH = 10000000;

	/** The maximum number of simultaneous connections. */
	protected static final int MAX_CONNECTIONS = 3;

	// M U T A B L E  C L A S S  V A R I A B L E S

	/** The path to the database. */
	protected static String connPath;

	// S E R V E R  M E T H O D S

	/**
	 * Returns the permitted maximum length of the data (without the header and control characters).
	 *
	 * @return The maximum length as int.
	 */
	public static int getMaxContentLength()
	{
		return CONTENT_LENGTH;
	}

	public static void main2(final String[] argv) throws Exception
	{
	    Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
	    Connection dbConn = DriverManager.getConnection(
	        "jdbc:derby:" + argv[1]);
	    dbConn.setAutoCommit(false);

	    Misc.trace("Datenbankverbindung hergestellt");

	    PreparedStatement pStmt = dbConn.prepareStatement(
	        "DELETE FROM delta_assoc");
	    pStmt.executeUpdate();
	    pStmt.close();

	    pStmt = dbConn.prepareStatement(
	        "ALTER TABLE delta_cache ADD COLUMN type INT DEFAULT -1");
	    pStmt.executeUpdate();
	    pStmt.close();

	    dbConn.commit();
	    dbConn.close();
	}

	/**
	 * Returns a database connection.
	 * Uses the last used path and sets autocommit to false.
	 * Make sure to commit() after use and close().
	 *
	 * @return A <code>java.sql.Connection</code> object.
	 */
	protected static Connection getConnection() throws SQLException,
	    ClassNotFoundException
	{
		return getConnection(connPath);
	}

	/**
	 * Returns a database connection.
	 * Uses the given path and sets autocommit to false.
	 * Make sure to commit() after use and close().
	 *
	 * @return A <code>java.sql.Connection</code> object.
	 */
	protected static Connection getConnection(final String path) throws
	    SQLException, ClassNotFoundException
	{
		connPath = path;
		// It's important to load the appropiate jdbc-driver.
		Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
		// The connection URL is assembled from a prefix and the filename.
		Connection dbConn = DriverManager.getConnection(
		    "jdbc:derby:" + path);

		// Commit is done manually.
		dbConn.setAutoCommit(false);
		return dbConn;
	}

	/**
	 * Creates the database at the given path with the tables delta_cache and delta_assoc.
	 */
	protected static void create(final String path) throws SQLException,
	    ClassNotFoundException
	{
		Connection dbConn = getConnection(path + ";create=true");
		Statement stmt = dbConn.createStatement();
		stmt.executeUpdate("CREATE TABLE delta_cache (field VARCHAR(100), record VARCHAR(100), engine VARCHAR(100), tool VARCHAR(100), telespace VARCHAR(100), unique_id VARCHAR(100), content CLOB(1G), size INTEGER, type INT DEFAULT -1)");
		stmt.executeUpdate("CREATE TABLE delta_assoc (member_id VARCHAR(100), delta_id VARCHAR(100))");
		stmt.close();
		dbConn.commit();
		dbConn.close();
		Misc.trace("Datenbank angelegt");
	}

	/**
	 * Manages the establishing of sockets and starts new/handles threads.
	 */
	public static void main(final String[] args) throws ClassNotFoundException
	{
		int port = Integer.parseInt(args[0]);
		ServerSocket sSocket = null;

		String dbPath = args[1];

		// Socket (Server) einrichten
		try
		{
			sSocket = new ServerSocket(port);
			// Eine neue Datenbank wird mit ihren Tabellen angelegt
			if (!new File(dbPath).exists())
			{
				create(dbPath);
			}
			// Datenbankverbindung herstellen
			Connection dbConn = getConnection(dbPath);

			// Deltas und Assoziierungen zaehlen
			PreparedStatement pStmt = dbConn.prepareStatement(
			    "SELECT COUNT(*) FROM delta_cache");
			ResultSet rSet = pStmt.executeQuery();
			rSet.next();
			Misc.trace("Anzahl Deltas: " + rSet.getInt(1));
			pStmt.close();

			pStmt = dbConn.prepareStatement("SELECT COUNT(*) FROM delta_assoc");
			rSet = pStmt.executeQuery();
			rSet.next();
			Misc.trace("Anzahl Assoziierungen: " + rSet.getInt(1));
			pStmt.close();

			Misc.trace("Anzahl Waisendeltas: ?");
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}

		// Paralleles Akzeptieren von Verbindungen
		while (isActive())
		{
			try
			{
				final Socket socket = sSocket.accept();

				new Thread(new Runnable()
				{
					public void run()
					{
						processRequest(socket);
					}
				} ).start();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	protected static boolean isActive()
	{
		return true;
	}

	/** This object is used for synchronized setting/reading the number of current connections. */
	protected static Integer connLock = new Integer(1);

	protected static int noConnections = 0;

	protected static void processRequest(final Socket socket)
	{
		Document request = null;

		Connection dbConn = null;

		try
		{
			Misc.trace("Anfrage erhalten");
			InputStream inStream = socket.getInputStream();
			BufferedReader in = new BufferedReader(new
			    InputStreamReader(inStream, "UTF8"));
			PrintWriter out = new PrintWriter(new OutputStreamWriter(socket
			    .getOutputStream(), "UTF8"));

			if (in.readLine().equals("<SyncRequest/>"))
			{
				synchronized(connLock)
				{
					// Maximalzahl an gleichzeitigen Verbindungen ueberschritten?
					if (noConnections >= MAX_CONNECTIONS)
					{
						// Zeigt an, dass keine Verbindung angenommen wurde
						out.println("<Denied/>");
						out.flush();
						socket.close();
						Misc.trace("Anfrage abgelehnt");
						return;
					}

					// Zeigt an, dass der Server bereit ist
					out.println("<Ready/>");
					out.flush();
					// Datenbankverbindung herstellen; erst eine offene Verbindung wird gezaehlt (finally zieht sie ab)
					dbConn = getConnection();
					noConnections++;
					Misc.trace("Anfrage akzeptiert, insgesamt " +
					    noConnections + " Verbindung(en)");
				}

				XMLStream xmls = XMLStream.newInstance(inStream);
				boolean exit = false;

				while (!exit)
				{
					request = Misc.parseDocument(xmls);
					String rootName = request.getDocumentElement().
					    getNodeName();

					// Was getan wird, haengt vom root-Tag ab.
					if (rootName.equals("Header"))
					{
						String uniqueID, field, record, engine, tool,
						    telespace;

						xmls.resurrect();
						PipedInputStream dStream = new PipedInputStream();

						int type = Integer.parseInt(request.getDocumentElement().
						    getAttribute("Type"));

						String content = (type == 1) ? "" :
						    receiveStopStream(xmls);

						// Abspeichern des <Header>
						field = request.getDocumentElement().getAttribute(
						    "Field");
						record = request.getDocumentElement().getAttribute(
						    "Record");
						engine = request.getDocumentElement().getAttribute(
						    "Engine");
						tool = request.getDocumentElement().getAttribute(
						    "Tool");
						telespace = request.getDocumentElement().getAttribute(
						    "Telespace");
						uniqueID = request.getDocumentElement().getAttribute(
						    "UniqueID");

						// Vorhandenen Eintrag abfragen: ein schon gespeichertes Delta wird nicht noch einmal gespeichert
						PreparedStatement pStmt = dbConn.
						    prepareStatement("SELECT * FROM delta_cache WHERE unique_id = ?");
						pStmt.setString(1, uniqueID);
						boolean known = pStmt.executeQuery().next();

						pStmt.close();

						if (known)
						{
							out.println("Ambigue");
							out.flush();

							Misc.trace("Delta schon gespeichert");
							continue;
						}

						// Eintrag in delta_cache einfuegen
						pStmt = dbConn.prepareStatement(
						    "INSERT INTO delta_cache (field, record, engine, tool, telespace, unique_id, content, size, type) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
						pStmt.setString(1, field);
						pStmt.setString(2, record);
						pStmt.setString(3, engine);
						pStmt.setString(4, tool);
						pStmt.setString(5, telespace);
						pStmt.setString(6, uniqueID);
						pStmt.setString(7, content);
						pStmt.setLong(8, content.length());
						pStmt.setInt(9, type);
						pStmt.executeUpdate();
						pStmt.close();

						NodeList nList = request.getDocumentElement()
						    .getElementsByTagName("Member");

						// NodeList, die die zustaendigen Member fuer das Delta enthaelt
						for (int i = 0; i < nList.getLength(); i++)
						{
							String memberID = ((Element)nList.item(i)).
							    getAttribute("ID");

							pStmt = dbConn
							    .prepareStatement(
							    "INSERT INTO delta_assoc (member_id, delta_id) VALUES (?, ?)");
							pStmt.setString(1, memberID);
							pStmt.setString(2, uniqueID);
							pStmt.executeUpdate();
							pStmt.close();
						}

						// Daten in der Datenbank abspeichern.
						dbConn.commit();

						out.println("Accepted");
						out.flush();

						Misc.trace("Delta gespeichert");
					}
					else if (rootName.equals("Footer"))
					{
						exit = true;
					}
				}

				xmls.resurrect();
				Element root = request.getDocumentElement();
				String senderID = root.getAttribute("SenderID");

				// hier beginnt das Kommunizieren mit dem Sender
				sendDeltas(out, xmls, dbConn, senderID);

				xmls.close(true);

				out.close();
				socket.close();
			}
			// Ungueltige Anfrage
			else
			{
				Misc.error("Unbekannte Anfrage");
				socket.close();
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (dbConn != null)
			{
				synchronized(connLock)
				{
					try
					{
						// to avoid corrupted data in database (rollback uncommitted sections)
						dbConn.rollback();
						dbConn.close();
					}
					catch(SQLException e)
					{
						e.printStackTrace();
					}

					noConnections--;
				}
			}
		}
	}

	protected static void sendDeltas(final PrintWriter out,
	    final XMLStream xmlStream, final Connection dbConn, final
	    String senderID) throws IOException, SQLException
	{
		// stellt alle Deltas fuer den Sender bereit

		// Anzahl der Deltas bestimmen
		PreparedStatement pStmt = dbConn.prepareStatement("SELECT COUNT(*) " +
		    "FROM delta_assoc WHERE member_id = ?");
		pStmt.setString(1, senderID);
		ResultSet rSet = pStmt.executeQuery();
		rSet.next();
		int noDeltas = rSet.getInt(1);
		pStmt.close();

		out.println(noDeltas);
		out.flush();

		if (noDeltas > 0)
		{
			pStmt = dbConn.prepareStatement("SELECT delta_id " +
			    "FROM delta_assoc WHERE member_id = ? ORDER BY delta_id");
			pStmt.setString(1, senderID);
			rSet = pStmt.executeQuery();

			while (rSet.next())
			{
				// Unique ID des Deltas an die send-Methode uebergeben
				sendDelta(dbConn, rSet.getString(1), senderID, out, xmlStream);
			}

			pStmt.close();
		}

		dbConn.commit();
	}

	protected static void sendDelta(final Connection dbConn, final String
	    uniqueID, final String memberID, final PrintWriter out, final XMLStream xmlStream) throws
	    SQLException, IOException
	{
		PreparedStatement pStmt = dbConn.prepareStatement("SELECT field, " +
		    "record, engine, tool, telespace, size, content, type FROM delta_cache WHERE unique_id = ?");
		pStmt.setString(1, uniqueID);
		ResultSet rSet = pStmt.executeQuery();

		if (rSet.next())
		{
			String answer;
			String field = rSet.getString(1);
			String record = rSet.getString(2);
			String engine = rSet.getString(3);
			String tool = rSet.getString(4);
			String telespace = rSet.getString(5);
			int size = rSet.getInt(6);
			int type = rSet.getInt(8);

			Document header = createXMLHeader(field, record, engine, tool,
			    telespace, size, type);
			Misc.transform(header, out);
			out.flush();

			if (type != 1)
			{
				String content = rSet.getString(7);
				for(int ii = 0; ii < content.length(); ++ii)
					out.write(content.charAt(ii));
				out.flush();
			}

			Document response = Misc.parseDocument(xmlStream);

			answer = response.getDocumentElement().getNodeName();
			if (answer.equals("Accepted"))
			{
				// Nur die Assoziierung dieses Members; die anderen Members erhalten das Delta noch
				PreparedStatement delStmt = dbConn.prepareStatement(
				    "DELETE FROM delta_assoc WHERE delta_id = ? AND member_id = ?");
				delStmt.setString(1, uniqueID);
				delStmt.setString(2, memberID);
				delStmt.executeUpdate();
				delStmt.close();

				Misc.trace("Akzeptiert & geloescht");
			}
			xmlStream.resurrect();
		}
		else
		{
			Misc.error("ResultSet ist leer!");
		}

		pStmt.close();
	}

	/**
	 * Creates an XML header for a transmission.
	 * All of the parameters will be converted into attributes of the header.
	 *
	 * @param fieldIn The Field, which the record is within.
	 * @param recordIn The record of the Delta.
	 * @param engineIn The engine of the Delta.
	 * @param toolIn The tool of the Delta.
	 * @param telespaceIn The telespace of the Delta.
	 * @param sizeIn The size of the data (without XML Header).
	 * @param type The type of the Delta.
	 * 
	 * @return The XML Header as an org.w3c.dom.Document object, or null on failure.
	 */
	protected static Document createXMLHeader(final String fieldIn,
	    final String recordIn, final String engineIn, final String toolIn,
	    final String telespaceIn, final int sizeIn, final int type)
	{
		try
		{
			DocumentBuilderFactory factory =
			    DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.newDocument();

			// The XML is assembled here
			Element rootNode = doc.createElement("Header");
			doc.appendChild(rootNode);
			rootNode.setAttribute("Field", fieldIn);
			rootNode.setAttribute("Record", recordIn);
			rootNode.setAttribute("Engine", engineIn);
			rootNode.setAttribute("Tool", toolIn);
			rootNode.setAttribute("Telespace", telespaceIn);
			rootNode.setAttribute("Size", String.valueOf(sizeIn));
			rootNode.setAttribute("Type", String.valueOf(type));

			return doc;
		}
		catch(ParserConfigurationException e)
		{
			e.printStackTrace();

			return null;
		}
	}

	/** Reads a stream until the control characters "EF" occur.
	   *
	   * @param reader The reader to be read.
	   * 
	   * @return The data till the closing characters, or null if the stream ends before them.
	   */
	protected static String receiveStopStream(final Reader reader) throws
	    IOException
	{
		int instChar;
		StringWriter sWriter = new StringWriter(CONTENT_LENGTH);

		while (((instChar = reader.read()) != -1))
		{
			// "EF" is the stop-code!
			if (instChar == 69)
			{
				if ((instChar = reader.read()) == 70)
				{
					sWriter.close();

					return sWriter.toString();
				}
			}

			sWriter.write(instChar);
		}

		return null;
	}

	
}
