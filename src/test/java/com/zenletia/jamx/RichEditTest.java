/*
 * Builds rich text components with no tool, sets text and selections directly on their Swing
 * panes, and checks what survives a round trip through getText and setText and what export writes.
 * Pictures are made on the fly as files, and the dialog helper supplies their paths when
 * insertImage or the editor's Image menu item asks for one. The folder given to export receives
 * copies of inserted pictures, listed afterwards by getPictures.
 */
package com.zenletia.jamx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenletia.jpeer.Dialogs;
import com.zenletia.jpeer.Record;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import net.zenletia.richtext.StyledDocumentHTMLEncoder;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rich text components: RichEdit keeps styled text and pictures as XML (net.zenletia.richtext)
 * and exports HTML; RichEditV2 (on the Ekit stand-in) keeps its pictures inside its HTML text.
 */
public class RichEditTest {
	static Dialogs dialogs;

	@BeforeClass
	public static void answerDialogs() {
		// Started once for the class; its typed paths answer the file prompts below.
		dialogs = Dialogs.start(JOptionPane.OK_OPTION);
	}

	static JTextPane pane(RichEdit edit) {
		return (JTextPane) edit.getUIComponent().getJComponent();
	}

	static File picture(String format) throws Exception {
		BufferedImage img = new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB);
		// Sets one pixel per column, in row x % 4, so the 6 by 4 picture is not uniform.
		for (int x = 0; x < 6; x++)
			img.setRGB(x, x % 4, 0xff0000);
		File f = File.createTempFile("picture", "." + format);
		ImageIO.write(img, format, f);
		return f;
	}

	@Test
	public void aBoldWordAndACenteredLineSurviveTheTextAndTheHtmlExport() throws Exception {
		RichEdit edit = new RichEdit("Text", null);
		edit.setText("Some bold text\nCentered\nPlain");
		// Offsets 5 to 9 cover "bold"; 16 to 18 lie inside "Centered", which runs from 15 to 22
		// after the 14 characters and newline of the first line.
		pane(edit).select(5, 9);
		edit.setBold(true);
		pane(edit).select(16, 18);
		// The assertions below expect alignment 2 to come back centered.
		edit.setAlignment(2);
		String xml = edit.getText();
		assertTrue(xml, xml.startsWith("<?xml"));

		RichEdit again = new RichEdit("Text", null);
		again.setText(xml);
		StyledDocument doc = pane(again).getStyledDocument();
		assertEquals("Some bold text\nCentered\nPlain", doc.getText(0, doc.getLength()));
		// Offset 6 is inside bold and offset 2 inside Some; offset 26 falls in Plain, which starts
		// at 24.
		assertTrue(StyleConstants.isBold(doc.getCharacterElement(6).getAttributes()));
		assertFalse(StyleConstants.isBold(doc.getCharacterElement(2).getAttributes()));
		assertEquals(StyleConstants.ALIGN_CENTER, StyleConstants.getAlignment(doc.getParagraphElement(16).getAttributes()));
		// The line after a centered one is not centered.
		assertEquals(StyleConstants.ALIGN_LEFT, StyleConstants.getAlignment(doc.getParagraphElement(26).getAttributes()));

		StringWriter html = new StringWriter();
		again.export(html, RichEdit.HTML);
		// The expected HTML marks line breaks with br and wraps the centered paragraph in center.
		assertEquals("Some <b>bold</b> text<br><center>Centered<br></center>Plain", html.toString());
	}

	@Test
	public void anInsertedPictureIsKeptInTheTextAndExportedAsAFileBesideTheHtml() throws Exception {
		File gif = picture("gif");
		RichEdit edit = new RichEdit("Text", null);
		edit.setText("Picture: ");
		// Offset 9 is the end of "Picture: ", so the picture follows the text.
		pane(edit).setCaretPosition(9);
		dialogs.type(gif.getPath());
		edit.insertImage();

		RichEdit again = new RichEdit("Text", null);
		again.setText(edit.getText());
		File dir = Files.createTempDirectory("export").toFile();
		StringWriter html = new StringWriter();
		// Exporting with a folder writes each picture there as a file; getPictures returns its
		// path, and the img tag uses its name and the 6 by 4 size.
		again.export(html, RichEdit.HTML, dir.getPath());
		List pictures = again.getPictures();
		assertEquals(1, pictures.size());
		File written = new File((String) pictures.get(0));
		assertEquals(dir, written.getParentFile());
		assertArrayEquals(Files.readAllBytes(gif.toPath()), Files.readAllBytes(written.toPath()));
		assertTrue(html.toString(), html.toString().startsWith("Picture: <img width='6' height='4' src='" + written.getName() + "'>"));
		// A picture folder that cannot be written to is an error for the caller.
		try {
			// A folder named gone that does not exist under dir serves as the target that cannot
			// be written.
			StyledDocumentHTMLEncoder.export(pane(again).getStyledDocument(), new StringWriter(), new File(dir, "gone").getPath());
			fail();
		} catch (Exception e) {
			assertTrue(e instanceof IOException);
		}
	}

	@Test
	public void richEditV2KeepsItsPicturesInsideItsText() throws Exception {
		File jpg = picture("jpg");
		RichEditV2 edit = new RichEditV2("Text", null);
		UIRichEditV2 ui = (UIRichEditV2) edit.getUIComponent();
		dialogs.type(jpg.getPath());
		// Clicking the Insert menu's Image item reads the typed path; the picture's data, as
		// Record.streamToString renders it, must be the src value and survive setText on a new
		// editor.
		item(ui.getJComponent(), "Image").doClick();
		String text = edit.getText();
		String data = Record.streamToString(new java.io.FileInputStream(jpg));
		assertTrue(text, text.contains("src=\"" + data + "\""));

		RichEditV2 again = new RichEditV2("Text", null);
		again.setText(text);
		assertTrue(again.getText().contains("src=\"" + data + "\""));
	}

	/** The item of the editor's Insert menu with the label. */
	static JMenuItem item(JComponent panel, String label) {
		// Searches the panel's direct children for a menu bar and uses its first menu; returns
		// null when no item has the label.
		for (java.awt.Component k : panel.getComponents())
			if (k instanceof JMenuBar) {
				JMenu insert = ((JMenuBar) k).getMenu(0);
				for (int i = 0; i < insert.getItemCount(); i++)
					if (label.equals(insert.getItem(i).getText())) return insert.getItem(i);
			}
		return null;
	}
}
