package com.zenletia.jpeer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Closes the modal dialogs a test's code opens (message boxes, confirmations, input boxes, file
 * dialogs), so that no test waits on a person; it keeps the messages they showed (for an input
 * box also the text it offered).
 */
public class Dialogs extends Thread {
	public final List messages = new ArrayList();

	/** The answer given to confirmations: JOptionPane.YES_OPTION / OK_OPTION, or another value. */
	final int answer;

	/** Typed answers, taken in order by input boxes and file dialogs (a path); with none left they are cancelled. */
	final List inputs = new ArrayList();

	/** The dialogs seen showing (touched on the event thread only). */
	final java.util.Set seen = new java.util.HashSet();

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
							// answered on the pass after the one that saw it, once its show() waits for it
							if (ws[i] instanceof JDialog && ws[i].isShowing() && !seen.add(ws[i])) close((JDialog) ws[i]);
						}
					}
				});
			}
		} catch (Exception e) {
			// the test ended
		}
	}

	void close(JDialog dialog) {
		JOptionPane pane = (JOptionPane) find(dialog.getContentPane(), JOptionPane.class);
		if (pane != null) {
			synchronized (messages) {
				messages.add(String.valueOf(pane.getMessage()));
				if (pane.getWantsInput()) {
					messages.add(String.valueOf(pane.getInitialSelectionValue()));
					if (!inputs.isEmpty()) pane.setInputValue(inputs.remove(0));
				}
			}
			pane.setValue(new Integer(answer)); // as a button would: the pane hides its dialog, whose caller disposes it
			return;
		}
		JFileChooser chooser = (JFileChooser) find(dialog.getContentPane(), JFileChooser.class);
		if (chooser != null) {
			synchronized (messages) {
				if (inputs.isEmpty()) chooser.cancelSelection();
				else {
					chooser.setSelectedFile(new File((String) inputs.remove(0)));
					chooser.approveSelection();
				}
			}
			return;
		}
		dialog.dispose();
	}

	/** Queues a typed answer for the next input box or file dialog. */
	public void type(String text) {
		synchronized (messages) {
			inputs.add(text);
		}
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
