// Stand-in for the Ekit HTML editor (not served): a small HTML editor panel on Swing's
// JEditorPane / HTMLEditorKit with only the members com.zenletia.jamx.UIRichEditV2 calls.
package com.hexidec.ekit;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.HTMLWriter;

/**
 * An HTML editing pane in a scroll pane. actionPerformed runs the commands "inserttable" and
 * "insertlocalimage" at the caret; getToolBar gives bold / italic / underline buttons.
 */
public class EkitCore extends JPanel implements ActionListener {

	protected JEditorPane editor;
	protected HTMLEditorKit kit;

	/**
	 * The stand-in ignores all arguments (UIRichEditV2 passes nulls and fixed flags) and starts
	 * with an empty document.
	 */
	public EkitCore(Object arg1, Object arg2, Object arg3, Object arg4,
			boolean flag1, boolean flag2, boolean flag3, boolean flag4,
			Object arg5, Object arg6,
			boolean flag5, boolean flag6, boolean flag7, boolean flag8) {
		kit = new HTMLEditorKit();
		editor = new JEditorPane();
		editor.setEditorKit(kit);
		editor.setEditable(true);
		setLayout(new BorderLayout());
		add(new JScrollPane(editor), BorderLayout.CENTER);
	}

	/**
	 * Returns a tool bar with bold, italic and underline buttons, shown as the flag says.
	 */
	public JToolBar getToolBar(boolean isShowing) {
		JToolBar bar = new JToolBar();
		bar.add(new JButton(new StyledEditorKit.BoldAction()));
		bar.add(new JButton(new StyledEditorKit.ItalicAction()));
		bar.add(new JButton(new StyledEditorKit.UnderlineAction()));
		bar.setVisible(isShowing);
		return bar;
	}

	/**
	 * The command string selects the action: "inserttable" inserts an empty 2x2 table,
	 * "insertlocalimage" asks for a file and inserts it as img src="file:...". Other commands
	 * are ignored.
	 */
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		try {
			HTMLDocument doc = (HTMLDocument)editor.getDocument();
			if ("inserttable".equals(command)) {
				// Empty cells would be dropped, so each holds a non-breaking space.
				doc.insertAfterEnd(doc.getParagraphElement(getInsertPosition()),
						"<table border=\"1\"><tr><td>&nbsp;</td><td>&nbsp;</td></tr>"
						+ "<tr><td>&nbsp;</td><td>&nbsp;</td></tr></table>");
			} else if ("insertlocalimage".equals(command)) {
				JFileChooser chooser = new JFileChooser();
				if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
				File file = chooser.getSelectedFile();
				kit.insertHTML(doc, getInsertPosition(),
						"<img src=\"" + file.toURI().toURL() + "\">", 0, 0, HTML.Tag.IMG);
			}
		} catch (IOException exc) {
			exc.printStackTrace();
		} catch (BadLocationException exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * The caret, but at least the start of the body: offset 0 belongs to the head.
	 */
	protected int getInsertPosition() {
		Element root = editor.getDocument().getDefaultRootElement();
		int bodyStart = root.getElement(root.getElementCount() - 1).getStartOffset();
		return Math.max(editor.getCaretPosition(), bodyStart);
	}

	/**
	 * Returns the HTML between the body tags. Lines are not wrapped, so attribute values such
	 * as img src stay whole.
	 */
	public String getDocumentBody() {
		HTMLDocument doc = (HTMLDocument)editor.getDocument();
		StringWriter out = new StringWriter();
		HTMLWriter writer = new HTMLWriter(out, doc) {
			{
				setLineLength(Integer.MAX_VALUE);
			}
		};
		try {
			writer.write();
		} catch (IOException exc) {
			exc.printStackTrace();
		} catch (BadLocationException exc) {
			exc.printStackTrace();
		}
		String text = out.toString();
		// HTMLWriter always writes the body element.
		int from = text.indexOf('>', text.indexOf("<body")) + 1;
		int to = text.lastIndexOf("</body>");
		return text.substring(from, to).trim();
	}

	/**
	 * Replaces the document with the given HTML (a whole page or just the body content).
	 */
	public void setDocumentText(String text) {
		editor.setText(text);
	}
}
