package com.zenletia.jpeer;

import com.zenletia.auth.IdentificationFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A Transceiver for tests: its loginCheck hands back an Identification made here instead of
 * reading an ID file, so that tests begin behind the check, which stays in force for every start.
 */
public class TestTransceiver extends Transceiver {
	static com.zenletia.auth.Identification identification;

	/** The shipped data/ folder, as the program reads it from the project root. */
	public static final File SHIPPED_DATA = new File(System.getProperty("basedir", "."), "data");

	public TestTransceiver(String user, String syncHost, int syncPort) {
		super(user, "", syncHost, syncPort, false, null, null);
	}

	public com.zenletia.auth.Identification loginCheck(String userName, String passPhrase, String userIDFile) {
		return identification;
	}

	/** Sets the user the next TestTransceiver logs on as. */
	public static void setUser(String id, String shortName, String fullName) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("Identification");
		root.setAttribute("ID", id);
		root.setAttribute("ShortName", shortName);
		root.setAttribute("FullName", fullName);
		root.setAttribute("AbbreviatedName", shortName);
		root.setAttribute("Organisation", "Test");
		doc.appendChild(root);
		identification = IdentificationFactory.newInstance().newIdentification(doc);
	}

	/** The user of the shipped data, ID 1, logged on to a copy of data/ in a new temp folder. */
	public static TestTransceiver logOn() throws Exception {
		return logOn(newDataDir(), "1", "jana", "Jana Novak", 0);
	}

	/** Logs on to dataDir, which this process keeps as its data path (the program keeps one). */
	public static TestTransceiver logOn(File dataDir, String id, String shortName, String fullName, int syncPort)
			throws Exception {
		writeConfig(syncPort);
		StorageManager.setDataPath(dataDir.getAbsolutePath() + File.separator);
		setUser(id, shortName, fullName);
		return new TestTransceiver(shortName, "127.0.0.1", syncPort);
	}

	/** A copy of the shipped data/ in a new temp folder, with its record store and value cache created. */
	public static File newDataDir() throws IOException {
		return newDataDir(SHIPPED_DATA);
	}

	/** A copy of another data folder (e.g. the sync server's data-sync/) in a new temp folder, with its record store and value cache created. */
	public static File newDataDir(File from) throws IOException {
		File dir = Files.createTempDirectory("jamdata").toFile();
		copy(from.toPath(), dir.toPath());
		RecordSetEngine.main(new String[] { new File(dir, "db").getAbsolutePath(), "create" });
		com.zenletia.jamx.DBAccess.main(new String[] { dir.getAbsolutePath() });
		// Both stores are closed again, so that a peer in a child process can open them.
		RecordSetEngine.main(new String[] { new File(dir, "db").getAbsolutePath(), "shutdown" });
		RecordSetEngine.main(new String[] { new File(dir, "cachedb").getAbsolutePath(), "shutdown" });
		return dir;
	}

	/** Writes a space of user 1 holding the tools named (template names) into dataDir, as the .jts the log-on reads. */
	public static void writeSpace(File dataDir, String name, String... toolNames) throws IOException {
		Writer w = new OutputStreamWriter(new FileOutputStream(new File(dataDir, name + "$jana.jts")), "UTF-8");
		w.write("<Space Name=\"" + name + "\" FileName=\"" + name + "$jana.jts\"><Info Title=\"" + name + "\">" + name
				+ "</Info><Members><Member ID=\"1.0\" FullName=\"Jana Novak\"/></Members><Tools>");
		for (String tool : toolNames)
			w.write("<Tool Name=\"" + tool + "\" DisplayName=\"" + tool + "\"/>");
		w.write("</Tools></Space>");
		w.close();
	}

	static void copy(Path from, Path to) throws IOException {
		try (Stream s = Files.walk(from)) {
			for (Iterator i = s.iterator(); i.hasNext();) {
				Path p = (Path) i.next();
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) target.toFile().mkdirs();
				else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** Writes ./jamconf.xml, which the program reads from its working directory. */
	public static void writeConfig(int syncPort) throws IOException {
		Writer w = new OutputStreamWriter(new FileOutputStream("jamconf.xml"), "UTF-8");
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<OptionsPool><Group Name=\"JamInit\">"
				+ "<Option Name=\"SyncHost\" Value=\"127.0.0.1\"/>"
				+ "<Option Name=\"SyncPort\" Value=\"" + syncPort + "\"/>"
				+ "<Option Name=\"MsgSyncHost\" Value=\"127.0.0.1\"/>"
				+ "<Option Name=\"MsgSyncPort\" Value=\"" + syncPort + "\"/>"
				+ "</Group></OptionsPool>\n");
		w.close();
	}

	/** Writes the text to the file in UTF-8. */
	public static void write(File f, String text) throws IOException {
		Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		w.write(text);
		w.close();
	}
}
