package org.ixnorix;

import com.zenletia.jamx.DBAccess;
import com.zenletia.jpeer.Telespace;
import com.zenletia.jpeer.TestTransceiver;
import com.zenletia.jpeer.Transceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * A space "Test space" holding the given tools, for user 1 on a fresh copy of data/, written as
 * the .jts file StartTool's CreateSpace writes and the Transceiver reads at logon. Also answers the
 * modal dialogs the tools open: file choosers get the queued path, message boxes the answer 0.
 */
public class TestSpace extends Thread {
	public final List messages = new ArrayList();
	final List paths = new ArrayList();

	/** Logs on as the client does and shows the space, so each tool's glue has had onSetUIProperties. */
	public static Telespace open(String role, String[] tools) throws Exception {
		File dir = TestTransceiver.newDataDir();
		DBAccess.main(new String[] { dir.getAbsolutePath() }); // the store of long field values
		Writer w = new OutputStreamWriter(new FileOutputStream(new File(dir, "Test space$jana.jts")), "UTF-8");
		w.write("<Space Name=\"Test space\" FileName=\"Test space$jana.jts\" CreatedBy=\"jana\"><Tools>");
		for (int i = 0; i < tools.length; i++)
			w.write("<Tool Name=\"" + tools[i] + "\" DisplayName=\"" + tools[i] + "\"/>");
		w.write("</Tools><Members><Member ID=\"1.0\" FullName=\"jana\"/></Members></Space>");
		w.close();
		Transceiver t = TestTransceiver.logOn(dir, "1", "jana", "Jana Novak", 0);
		t.uiUsed = true; // as the client logs on: record changes then reach the tables
		Telespace space = t.getTelespace("Test space");
		if (role != null) space.setRole(role);
		space.show();
		return space;
	}

	/** Starts answering dialogs. */
	public static TestSpace answer() {
		TestSpace d = new TestSpace();
		d.setDaemon(true);
		d.start();
		return d;
	}

	/** The next file chooser gets this path. */
	public void choose(String path) {
		synchronized (paths) {
			paths.add(path);
		}
	}

	public void run() {
		try {
			while (true) {
				Thread.sleep(100);
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						java.awt.Window[] ws = java.awt.Window.getWindows();
						for (int i = 0; i < ws.length; i++)
							if (ws[i] instanceof JDialog && ws[i].isShowing()) close((JDialog) ws[i]);
					}
				});
			}
		} catch (Exception e) {
			// the test ended
		}
	}

	void close(JDialog dialog) {
		JFileChooser chooser = (JFileChooser) find(dialog.getContentPane(), JFileChooser.class);
		if (chooser != null) {
			synchronized (paths) {
				if (paths.isEmpty()) {
					chooser.cancelSelection();
				} else {
					chooser.setSelectedFile(new File((String) paths.remove(0)));
					chooser.approveSelection();
				}
			}
			return;
		}
		JOptionPane pane = (JOptionPane) find(dialog.getContentPane(), JOptionPane.class);
		if (pane != null) {
			synchronized (messages) {
				messages.add(String.valueOf(pane.getMessage()));
			}
			pane.setValue(new Integer(0));
		}
		dialog.dispose();
	}

	static java.awt.Component find(java.awt.Container c, Class type) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			java.awt.Component k = c.getComponent(i);
			if (type.isInstance(k)) return k;
			if (k instanceof java.awt.Container) {
				java.awt.Component p = find((java.awt.Container) k, type);
				if (p != null) return p;
			}
		}
		return null;
	}
}
