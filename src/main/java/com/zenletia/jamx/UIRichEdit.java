/*
 * Swing side of RichEdit: a white JTextPane in a scroll pane that edits styled text, shows pages
 * and keeps a back history of visited URLs. Content moves in and out as an XML element through the
 * rich-text encoder and decoder, or as HTML through the HTML encoder, which also records the
 * pictures it writes. Each formatting call builds a fresh style on top of the default style and
 * merges it into the selection or its paragraphs. Activating a hyperlink loads the target page,
 * adds it to history and then notifies RichEdit.
 */
package com.zenletia.jamx;

import com.zenletia.helper.ImageIconData;
import com.zenletia.jpeer.Application;
import com.zenletia.jpeer.UIEdit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.MediaTracker;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import net.zenletia.richtext.StyledDocumentDecoder;
import net.zenletia.richtext.StyledDocumentEncoder;
import net.zenletia.richtext.StyledDocumentHTMLEncoder;

import org.w3c.dom.Element;

public class UIRichEdit extends UIEdit {

	protected JTextPane jtext;
	/**
	 * Visited URLs as strings, oldest first; entries after rider are kept so they can be
	 * overwritten, not removed.
	 */
	protected ArrayList history;
	/**
	 * Index of the current page in history, or -1 before any page has been stored.
	 */
	protected int rider;
	protected RichEdit richEdit;
	/**
	 * Pictures collected by the last HTML export; null until such an export has run.
	 */
	protected List pictures;
	/**
	 * Absolute path of the last chosen image, used as the starting folder of the next file dialog.
	 */
	private String lastImagePath;

	public List getPictures() {
		return (pictures);
	}

	public UIRichEdit(RichEdit richEdit) {
		this.richEdit = richEdit;
		edit = richEdit;
		jtext = new JTextPane();
		jtext.setBackground(Color.white);
		history = new ArrayList();
		rider = -1;
		jtext.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent ev) {
				if (ev.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					try {
						// hyperLinkEvent is called only after the page has loaded without an
						// IOException.
						setPage(ev.getURL());
						UIRichEdit.this.richEdit.hyperLinkEvent(ev.getURL());
					} catch (IOException exc) {
						System.err.println("Cannot activate hyperlink");
					}
				}
			}
		});
		jtext.addMouseListener(new UIRichEditMouseListener(this));
		// The inherited jedit and component fields are filled in before refresh is called.
		jedit = jtext;
		component = new JScrollPane(jedit);
		refresh();
		jedit.addCaretListener(new CaretListener() {
			public void caretUpdate(CaretEvent ev) {
				// Every caret move reports the new dot offset to the owning edit.
				edit.updateCaretPosition(ev.getDot());
			}
		});
	}

	public void export(Writer writer, int type, String imgPath) {
		try {
			StyledDocument doc = jtext.getStyledDocument();
			// Only RichEdit.HTML is handled; other types leave the writer and pictures untouched.
			switch (type) {
			case RichEdit.HTML:
				pictures = StyledDocumentHTMLEncoder.export(doc, writer,
						imgPath);
				break;
			}
		} catch (Exception exc) {
			// On any failure the error is printed and pictures keeps its earlier value.
			exc.printStackTrace();
		}
	}

	public Element getElement() {
		try {
			return (StyledDocumentEncoder.getElement(jtext
					.getStyledDocument()));
		} catch (Exception exc) {
			exc.printStackTrace();
			// A failed encoding returns null instead of throwing.
			return (null);
		}
	}

	public void setElement(Element element) {
		try {
			DefaultStyledDocument doc = new DefaultStyledDocument();
			// The decoded document replaces the current one only when readDocument reports
			// success, so bad input leaves the shown content as it was.
			if (new StyledDocumentDecoder(element).readDocument(doc)) {
				jtext.setDocument(doc);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	public void setFont(String fontName) {
		StyledDocument doc = jtext.getStyledDocument();
		StyleContext styleContext = StyleContext.getDefaultStyleContext();
		Style defaultStyle = styleContext.getStyle(StyleContext.DEFAULT_STYLE);
		// Each call adds a new style named after the current time and based on the default style.
		// It then merges that style into the selection with replace set to false, so other
		// character attributes stay. The other setters repeat this pattern with a different
		// attribute.
		Style newStyle = jtext.addStyle("" + System.currentTimeMillis(),
				defaultStyle);
		StyleConstants.setFontFamily(newStyle, fontName);
		jtext.setCharacterAttributes(newStyle, false);
	}

	public void setSize(int size) {
		StyledDocument doc = jtext.getStyledDocument();
		StyleContext styleContext = StyleContext.getDefaultStyleContext();
		Style defaultStyle = styleContext.getStyle(StyleContext.DEFAULT_STYLE);
		Style newStyle = jtext.addStyle("" + System.currentTimeMillis(),
				defaultStyle);
		StyleConstants.setFontSize(newStyle, size);
		jtext.setCharacterAttributes(newStyle, false);
	}

	public void setColor(Color color) {
		StyledDocument doc = jtext.getStyledDocument();
		StyleContext styleContext = StyleContext.getDefaultStyleContext();
		Style defaultStyle = styleContext.getStyle(StyleContext.DEFAULT_STYLE);
		Style newStyle = jtext.addStyle("" + System.currentTimeMillis(),
				defaultStyle);
		StyleConstants.setForeground(newStyle, color);
		jtext.setCharacterAttributes(newStyle, false);
	}

	public void setBold(boolean bold) {
		StyledDocument doc = jtext.getStyledDocument();
		StyleContext styleContext = StyleContext.getDefaultStyleContext();
		Style defaultStyle = styleContext.getStyle(StyleContext.DEFAULT_STYLE);
		Style newStyle = jtext.addStyle("" + System.currentTimeMillis(),
				defaultStyle);
		StyleConstants.setBold(newStyle, bold);
		jtext.setCharacterAttributes(newStyle, false);
	}

	public void setItalic(boolean italic) {
		StyledDocument doc = jtext.getStyledDocument();
		StyleContext styleContext = StyleContext.getDefaultStyleContext();
		Style defaultStyle = styleContext.getStyle(StyleContext.DEFAULT_STYLE);
		Style newStyle = jtext.addStyle("" + System.currentTimeMillis(),
				defaultStyle);
		StyleConstants.setItalic(newStyle, italic);
		jtext.setCharacterAttributes(newStyle, false);
	}

	public void setUnderline(boolean underline) {
		StyledDocument doc = jtext.getStyledDocument();
		StyleContext styleContext = StyleContext.getDefaultStyleContext();
		Style defaultStyle = styleContext.getStyle(StyleContext.DEFAULT_STYLE);
		Style newStyle = jtext.addStyle("" + System.currentTimeMillis(),
				defaultStyle);
		StyleConstants.setUnderline(newStyle, underline);
		jtext.setCharacterAttributes(newStyle, false);
	}

	public void setStrike(boolean strike) {
		StyledDocument doc = jtext.getStyledDocument();
		StyleContext styleContext = StyleContext.getDefaultStyleContext();
		Style defaultStyle = styleContext.getStyle(StyleContext.DEFAULT_STYLE);
		Style newStyle = jtext.addStyle("" + System.currentTimeMillis(),
				defaultStyle);
		StyleConstants.setStrikeThrough(newStyle, strike);
		jtext.setCharacterAttributes(newStyle, false);
	}

	public void setAlignment(int alignment) {
		StyledDocument doc = jtext.getStyledDocument();
		StyleContext styleContext = StyleContext.getDefaultStyleContext();
		Style defaultStyle = styleContext.getStyle(StyleContext.DEFAULT_STYLE);
		Style newStyle = jtext.addStyle("" + System.currentTimeMillis(),
				defaultStyle);
		// 1..4 map to left, center, right, justified
		switch (alignment) {
		case 1:
			StyleConstants.setAlignment(newStyle, StyleConstants.ALIGN_LEFT);
			break;
		case 2:
			StyleConstants.setAlignment(newStyle, StyleConstants.ALIGN_CENTER);
			break;
		case 3:
			StyleConstants.setAlignment(newStyle, StyleConstants.ALIGN_RIGHT);
			break;
		case 4:
			StyleConstants.setAlignment(newStyle,
					StyleConstants.ALIGN_JUSTIFIED);
			break;
		}
		// Values other than 1 to 4 set no alignment, so the merge leaves paragraph alignment as it
		// was. Paragraph attributes apply to every paragraph the selection touches.
		jtext.setParagraphAttributes(newStyle, false);
	}

	public void insertImage() throws IOException {
		// Scale 1 inserts the image at its full size.
		insertScaledImage(1F);
	}

	public void insertScaledImage() throws IOException {
		// Scale 0 makes insertScaledImage ask the user for a percentage.
		insertScaledImage(0F);
	}

	public void insertScaledImage(float scale) throws IOException {
		String imgPath = Application.openFileDialog("Insert image",
				lastImagePath, null, new String[] { "gif", "jpg", "jpeg" });
		if (imgPath != null) {
			// An entry of 50 becomes scale 0.5. Cancelling the prompt inserts nothing, and a
			// non-integer entry shows an error and stops.
			if (scale == 0.0F) {
				String scaleStr = Application.inputBox(
						"Enter scale in percent", "Image scale", null);
				if (scaleStr == null) {
					return;
				}
				try {
					scale = Integer.parseInt(scaleStr) / 100F;
				} catch (NumberFormatException exc) {
					Application.messageBox("Bad number format", "Error",
							-1, 0);
					return;
				}
			}
			// The path is remembered before loading, so even a failed load changes where the next
			// dialog opens.
			lastImagePath = new File(imgPath).getAbsolutePath();
			FileInputStream fis = new FileInputStream(imgPath);
			ImageIconData ii = new ImageIconData(fis, scale);
			int status;
			// Polls the load status until it reaches COMPLETE; ERRORED or ABORTED reports an error
			// and inserts nothing.
			do {
				status = ii.getImageLoadStatus();
				if (status == MediaTracker.ERRORED
						|| status == MediaTracker.ABORTED) {
					System.err.println("Error loading image");
					Application.messageBox("Error loading image", "Error",
							-1, 0);
					return;
				}
			} while (status != MediaTracker.COMPLETE);
			// The icon replaces the current selection, or goes in at the caret when nothing is
			// selected.
			jtext.insertIcon(ii);
		}
	}

	public void test() {
		// Embeds a labelled scroll pane of at least 100 by 100 pixels into the text as a
		// component.
		JScrollPane jsp = new JScrollPane(new JLabel("Beschreibung"));
		jsp.setMinimumSize(new Dimension(100, 100));
		jtext.insertComponent(jsp);
	}

	public void setPage(URL url) throws IOException {
		setPage(url, true);
	}

	public void setPage(URL url, boolean storeInHistory) throws IOException {
		jtext.setPage(url);
		if (storeInHistory) {
			// At the end of history the URL is appended; after goBack, the next slot is
			// overwritten and later entries stay. Example: history a,b,c with rider 0, then
			// setPage(d), gives rider 1 and history a,d,c.
			if (rider == history.size() - 1) {
				history.add(url.toString());
				rider = history.size() - 1;
			} else {
				rider++;
				history.set(rider, url.toString());
			}
		}
	}

	public void goBack() throws IOException {
		// Nothing happens at the first entry or with an empty history. rider moves back only after
		// the earlier page has loaded without throwing.
		if (rider > 0) {
			String urlStr = (String) history.get(rider - 1);
			URL url = new URL(urlStr);
			setPage(url, false);
			rider--;
		}
	}

}
