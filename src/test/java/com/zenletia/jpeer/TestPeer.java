package com.zenletia.jpeer;

import static com.zenletia.jpeer.TestTransceiver.write;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A peer for tests of delta transport, logged on behind the check (TestTransceiver) to a copy of
 * data/ in which it is the member of "Start space", and which holds the space "Shared" of members 1
 * and 2 with the tool test.Notes (engine "Data"). A peer runs per process: the second runs in a
 * child JVM through main.
 */
public class TestPeer {
	public static final String[][] MEMBERS = { { "1.0", "jana", "Jana Novak" }, { "2.0", "petr", "Petr Dvorak" } };

	/** Logs on as MEMBERS[member], path A to syncPort ("eternal": the pooled server), and starts communication. */
	public static TestTransceiver start(int member, int syncPort, String syncMode) throws Exception {
		String[] m = MEMBERS[member];
		File dir = TestTransceiver.newDataDir();
		write(new File(dir, "telespaces.jpd"), new String(Files.readAllBytes(new File(dir, "telespaces.jpd").toPath()), "UTF-8")
				.replace("<Member ID=\"1.0\" FullName=\"Jana Novak\"/>", "<Member ID=\"" + m[0] + "\" FullName=\"" + m[2] + "\"/>"));
		write(new File(dir, "Shared.jts"), "<Space Name=\"Shared\" FileName=\"Shared\"><Members>"
				+ "<Member ID=\"1.0\" FullName=\"Jana Novak\"/><Member ID=\"2.0\" FullName=\"Petr Dvorak\"/></Members>"
				+ "<Tools><Tool Name=\"test.Notes\" DisplayName=\"Notes\"/></Tools></Space>");
		write(new File(dir, "test.Notes.jtp"), "<Tool Name=\"test.Notes\" ListName=\"Notes\"><ToolTemplate><ComponentGroup>"
				+ "<Component Name=\"Data\" Type=\"RecordSetEngine\"/></ComponentGroup></ToolTemplate></Tool>");
		TestTransceiver t = TestTransceiver.logOn(dir, m[0], m[1], m[2], syncPort);
		// The relay (path B, SyncHost/SyncPort) is left out: it gets a port nobody listens on
		write(new File("jamconf.xml"), "<OptionsPool><Group Name=\"JamInit\">"
				+ "<Option Name=\"SyncHost\" Value=\"127.0.0.1\"/><Option Name=\"SyncPort\" Value=\"" + freePort() + "\"/>"
				+ "<Option Name=\"SyncMode\" Value=\"" + syncMode + "\"/></Group></OptionsPool>");
		t.startCommunication();
		return t;
	}

	public static RecordSetEngine notes(Transceiver t) {
		return (RecordSetEngine) t.getTelespace("Shared").getToolContainer().openTool("test.Notes").getComponentContainer().openComponentByName("Data");
	}

	/** Adds a record with the field Text to Shared/test.Notes/Data and posts it to the other members. */
	public static void addAndPost(Transceiver t, String text) {
		RecordSetEngine e = notes(t);
		Record r = new Record();
		r.setFieldAsString("Text", text);
		e.addRecord(r);
		e.postDelta(new Delta(e, r.getRecordID(), RecordSetEngine.Added));
	}

	public static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/**
	 * Child JVM: member syncPort syncMode [text]. Prints "PORT <delta server port>", adds and posts
	 * the text if given, then prints "GOT <text>" for each record of another member that appears in
	 * Shared/test.Notes/Data. Ends after a minute.
	 */
	public static void main(String[] args) throws Exception {
		TestTransceiver t = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2]);
		System.out.println("PORT " + t.getDeltaServer().getPort());
		if (args.length > 3) addAndPost(t, args[3]);
		Set seen = new HashSet();
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			for (RecordEnum e = notes(t).openRecordEnum(); e.hasMore();) {
				Record r = e.openNext();
				// A record being written is listed before all its fields are
				String text = r.openFieldAsString("Text");
				if (!text.equals("") && !r.openFieldAsString("_Author_").equals(t.getTelespaceMember().getID().toString()) && seen.add(r.getRecordID()))
					System.out.println("GOT " + text);
			}
		}
		System.exit(0);
	}

	/** A peer in a child JVM with a working directory of its own; its output lines are kept for await. */
	public static class Child {
		final Process process;
		final LinkedBlockingQueue lines = new LinkedBlockingQueue();

		public Child(String... args) throws IOException {
			List cmd = new ArrayList();
			cmd.add(System.getProperty("java.home") + "/bin/java");
			cmd.add("-cp");
			cmd.add(System.getProperty("java.class.path"));
			cmd.add("-Dbasedir=" + System.getProperty("basedir", "."));
			cmd.add(TestPeer.class.getName());
			for (int i = 0; i < args.length; i++) cmd.add(args[i]);
			process = new ProcessBuilder(cmd).directory(Files.createTempDirectory("jampeer").toFile()).redirectErrorStream(true).start();
			new Thread(new Runnable() {
				public void run() {
					try {
						BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
						for (String l; (l = r.readLine()) != null;) lines.add(l);
					} catch (IOException e) {
					}
				}
			}).start();
		}

		/** The first line starting with prefix within the given seconds, else null. */
		public String await(String prefix, int seconds) throws InterruptedException {
			for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end;) {
				String l = (String) lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
				if (l != null && l.startsWith(prefix)) return l;
			}
			return null;
		}

		public void stop() {
			process.destroy();
		}
	}
}
