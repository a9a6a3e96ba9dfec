/*
 * Swing side of RichEditV2, built around an Ekit HTML editor with its toolbar above and an Insert
 * menu below. The menu's Table and Image items send the editor its own action commands. Images are
 * inlined as text passes in and out. getText replaces each img src path with the string
 * Record.streamToString makes from that file. setText turns each src string back into a temporary
 * file and puts that file's path in the editor.
 */
package com.zenletia.jamx;

import com.hexidec.ekit.EkitCore;
import com.zenletia.jam.TranslationMemory;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.UIComponent;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class UIRichEditV2 extends UIComponent {

	protected RichEditV2 richEdit;
	protected EkitCore ekit;
	protected JPanel panel;

	public UIRichEditV2(RichEditV2 richEdit) {
		this.richEdit = richEdit;
		// When isEditlive returns true, nothing is built and both ekit and panel stay null.
		if (!isEditlive()) {
			ekit = new EkitCore(null, null, null, null, true, false, true, true, null, null, false, false, false, false);
			panel = new JPanel();
			panel.setLayout(new BorderLayout());
			panel.add(ekit, BorderLayout.CENTER);
			panel.add(ekit.getToolBar(true), BorderLayout.NORTH);			
			JMenuBar menuBar = new JMenuBar();
			JMenu tblMenu = new JMenu(
					TranslationMemory.translate("Insert"));
			JMenuItem tblItem = new JMenuItem(
					TranslationMemory.translate("Table"));
			tblItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Dispatching the inserttable command directly reuses Ekit's own table
					// insertion.
					ActionEvent dsp =
						new ActionEvent(this, 0, "inserttable");
					ekit.actionPerformed(dsp);
				}
			});
			tblMenu.add(tblItem);
			JMenuItem imgItem = new JMenuItem(
					TranslationMemory.translate("Image"));
			imgItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					ActionEvent dsp =
						new ActionEvent(this, 0, "insertlocalimage");
					ekit.actionPerformed(dsp);
				}
				
			});
			tblMenu.add(imgItem);
			menuBar.add(tblMenu);
			panel.add(menuBar, BorderLayout.SOUTH);
			component = panel;
		}
	}

	public JComponent getJComponent() {
		return(panel);
	}

	/**
	 *
	 * @return String
	 * @see com.zenletia.jpeer.TextComponent#getText()
	 */
	public String getText() {
		String text = ekit.getDocumentBody();
		int lastFrom = 0;
		StringBuffer buf = new StringBuffer();
		while(true) {
			// Scans for each <img and its src attribute. Text up to and including src=" is copied,
			// the file contents replace the path, and copying resumes at the closing quote.
			int imgFrom = text.indexOf("<img", lastFrom);
			if(imgFrom == -1) {
				buf.append(text.substring(lastFrom));
				break;
			}
			int from = text.indexOf("src=\"", imgFrom) + 5;
			int to = text.indexOf("\"", from);
			String src = text.substring(from, to);
			if(src.startsWith("file:")) {
				src = src.substring(5);
				if(src.startsWith("//")) {
					src = src.substring(2);
				}
			}
			buf.append(text.substring(lastFrom, from));
			try {
				buf.append(
						Record.streamToString(new FileInputStream(src)));
			} catch(IOException exc) {
				exc.printStackTrace();
			}
			lastFrom = to;
		}
		return(buf.toString());
	}

	/**
	 *
	 * @param text String
	 * @see com.zenletia.jpeer.TextComponent#setText(String)
	 */
	public void setText(String text) {
		int lastFrom = 0;
		StringBuffer buf = new StringBuffer();
		while(true) {
			int imgFrom = text.indexOf("<img", lastFrom);
			if(imgFrom == -1) {
				buf.append(text.substring(lastFrom));
				break;
			}
			int from = text.indexOf("src=\"", imgFrom) + 5;
			int to = text.indexOf("\"", from);
			String src = text.substring(from, to);
			buf.append(text.substring(lastFrom, from));
			try {
				InputStream is = Record.stringToStream(src);
				// The name joins the current time and the src offset, and the suffix is .jpg
				// whatever the image data is.
				File outFile = File.createTempFile("jam_" +
						System.currentTimeMillis() + "_" + from, ".jpg");
				OutputStream os = new FileOutputStream(outFile);
				int c;
				// Copies byte by byte until the stream ends; the temporary file's absolute path
				// then becomes the src value.
				while((c = is.read()) != -1) {
					os.write(c);
				}
				os.close();
				buf.append(outFile.getAbsolutePath());
			} catch(IOException exc) {
				// On failure the src value is left empty.
				exc.printStackTrace();
			}
			lastFrom = to;
		}
		ekit.setDocumentText(buf.toString());
	}

	/**
	 * Returning false here means the Ekit editor is built; subclasses can override this to skip
	 * it.
	 */
	protected boolean isEditlive() {
		return(false);
	}

}
