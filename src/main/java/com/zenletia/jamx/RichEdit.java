/*
 * Rich-text edit component that keeps its content as an XML element and hands formatting, images,
 * page navigation and export to a UIRichEdit peer. getText and setText convert between an XML
 * string and the element the peer holds. The remaining methods cast getUIComponent to UIRichEdit
 * and forward their arguments unchanged. Hyperlink activations in the peer come back through
 * hyperLinkEvent, which passes them on to the tool's delegate scripts.
 */
package com.zenletia.jamx;

import com.zenletia.jpeer.Edit;
import com.zenletia.jpeer.Misc;
import com.zenletia.jpeer.Tool;

import java.awt.Color;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.List;

import org.w3c.dom.Element;

public class RichEdit extends Edit {

	/**
	 * Export type code that UIRichEdit.export recognises; any other value exports nothing.
	 */
	public final static int HTML = 1;

	/**
	 * RichEdit constructor.
	 * 
	 * @param name
	 * @param tool
	 */
	public RichEdit(String name, Tool tool) {
		super(name, tool, true, true, 4);
	}

	public String getText() {
		// Without a peer there is no element to serialise, so the plain text held in the inherited
		// field is returned.
		if (ui != null) {
			Element node = getElement();
			try {
				StringWriter sw = new StringWriter();
				Misc.transform(node, sw);
				sw.close();
				return sw.toString();
			} catch (IOException exc) {
				exc.printStackTrace();
				// A failed serialisation yields an empty string rather than an exception.
				return "";
			}
		} else {
			return text;
		}
	}

	public void setText(String text) {
		// Only text that begins with the XML declaration is parsed as a document; anything else is
		// stored as plain text. The text must not be null, since startsWith is called on it.
		if (!text.startsWith("<?xml")) {
			super.setText(text);
		} else {
			setElement(Misc.parseDocument(new StringReader(text))
					.getDocumentElement());
		}
	}

	public void createUIComponent() {
		ui = new UIRichEdit(this);
	}

	public void setEnabled(boolean enable) {
		((UIRichEdit) getUIComponent()).setEnabled(enable);
	}

	public Element getElement() {
		return ((UIRichEdit) getUIComponent()).getElement();
	}

	public void export(Writer writer, int type) {
		export(writer, type, null);
	}

	public void export(Writer writer, int type, String imgPath) {
		((UIRichEdit) getUIComponent()).export(writer, type, imgPath);
	}

	public void setElement(Element element) {
		((UIRichEdit) getUIComponent()).setElement(element);
	}

	public void setFont(String fontName) {
		((UIRichEdit) getUIComponent()).setFont(fontName);
	}

	public void setSize(int size) {
		((UIRichEdit) getUIComponent()).setSize(size);
	}

	public void setColor(Color color) {
		((UIRichEdit) getUIComponent()).setColor(color);
	}

	public void setBold(boolean bold) {
		((UIRichEdit) getUIComponent()).setBold(bold);
	}

	public void setItalic(boolean italic) {
		((UIRichEdit) getUIComponent()).setItalic(italic);
	}

	public void setUnderline(boolean underline) {
		((UIRichEdit) getUIComponent()).setUnderline(underline);
	}

	public void setStrike(boolean strike) {
		((UIRichEdit) getUIComponent()).setStrike(strike);
	}

	public void insertImage() throws IOException {
		((UIRichEdit) getUIComponent()).insertImage();
	}

	public void insertScaledImage() throws IOException {
		((UIRichEdit) getUIComponent()).insertScaledImage();
	}

	public void setAlignment(int alignment) {
		((UIRichEdit) getUIComponent()).setAlignment(alignment);
	}

	public void setPage(String url) throws IOException {
		// A malformed address throws MalformedURLException, which is an IOException.
		setPage(new URL(url));
	}

	public void setPage(URL url) throws IOException {
		((UIRichEdit) getUIComponent()).setPage(url);
	}

	public void goBack() throws IOException {
		((UIRichEdit) getUIComponent()).goBack();
	}

	public void test() throws IOException {
		((UIRichEdit) getUIComponent()).test();
	}

	public void hyperLinkEvent(URL url) {
		// The Hyperlink event reaches scripts only when the tool already has a delegate component.
		if (getTool().doesDelegateComponentExist()) {
			getTool().openDelegateComponent().getScriptDispatch()
					.onSpecialEvent("Hyperlink", url.toString());
		}
	}

	public List getPictures() {
		return (((UIRichEdit) getUIComponent()).getPictures());
	}

}
