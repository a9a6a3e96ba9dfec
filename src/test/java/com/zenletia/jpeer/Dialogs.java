package com.zenletia.jpeer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Closes the modal dialogs a test's code opens (message boxes, confirmations), so that no test
 * waits on a person; it keeps the messages they showed.
 */
public class Dialogs extends Thread {
	public final List messages = new ArrayList();

	/** The answer given to confirmations: JOptionPane.YES_OPTION / OK_OPTION, or another value. */
	final int answer;

	public static Dialogs start(int answer) {
		Dialogs d = new Dialogs(answer);
		d.setDaemon(true);
		d.start();
		return d;
	}

	Dialogs(int answer) {
		this.answer = answer;
	}

	public void run() {
		try {
			while (true) {
				Thread.sleep(100);
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						java.awt.Window[] ws = java.awt.Window.getWindows();
						for (int i = 0; i < ws.length; i++) {
							if (ws[i] instanceof JDialog && ws[i].isShowing()) close((JDialog) ws[i]);
						}
					}
				});
			}
		} catch (Exception e) {
			// the test ended
		}
	}

	void close(JDialog dialog) {
		JOptionPane pane = find(dialog.getContentPane());
		if (pane != null) {
			synchronized (messages) {
				messages.add(String.valueOf(pane.getMessage()));
			}
			pane.setValue(new Integer(answer));
		}
		dialog.dispose();
	}

	static JOptionPane find(java.awt.Container c) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			java.awt.Component k = c.getComponent(i);
			if (k instanceof JOptionPane) return (JOptionPane) k;
			if (k instanceof java.awt.Container) {
				JOptionPane p = find((java.awt.Container) k);
				if (p != null) return p;
			}
		}
		return null;
	}

	/** Waits up to the given time for a message containing the text. */
	public boolean waitFor(String text, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			synchronized (messages) {
				for (int i = 0; i < messages.size(); i++)
					if (((String) messages.get(i)).indexOf(text) >= 0) return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
