/*
 * Rebuilds a Swing StyledDocument from the XML tree that StyledDocumentEncoder writes. That tree
 * is a StyledDocument root holding one Text node with the whole plain text, plus a nested Element
 * tree of section, paragraph and content or icon entries whose Start and End are offsets into that
 * text. readDocument walks from the section to its paragraphs to their runs. Each level returns
 * false as soon as a Name attribute is not the one it expects, and anything already inserted stays
 * in place. Each paragraph's attributes are set before its runs are inserted, and each run is
 * inserted at its own Start, so runs must come in ascending offset order.
 */
package net.zenletia.richtext;

import com.zenletia.helper.ImageIconData;
import com.zenletia.jpeer.Misc;
import com.zenletia.jpeer.Record;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StyledDocumentDecoder {
    /**
     * Root element of the parsed tree, set by both constructors; readDocument only reads it, so
     * one decoder can fill more than one document.
     */
    protected Element root;

    public StyledDocumentDecoder(Element r) {
        root = r;
    }

    public StyledDocumentDecoder (InputStream stream) throws IOException {
        // Decodes the bytes as UTF-8 and keeps only the root element of the resulting DOM
        // document; an IOException from reading goes to the caller.
        root = Misc.parseDocument(new InputStreamReader(stream, "UTF8")).getDocumentElement();
    }

    public boolean readDocument(StyledDocument doc)
        throws BadLocationException {
        // Any root other than StyledDocument yields false before the target document is touched.
        if (!root.getNodeName().equals("StyledDocument")) {
            return false;
        }
        Element textNode = (Element)root.getElementsByTagName("Text").item(0);
        String text;

        // An empty Text element has no child node, so the text stays empty rather than null and
        // the substring calls below still work on it.
        text="";
        if (textNode.getFirstChild() != null) {
            text = textNode.getFirstChild().getNodeValue();
        }
        // The first Element in document order is the root section, because the encoder writes a
        // parent before any of its children.
        Element elementNode = (Element)root.getElementsByTagName("Element").item(0);
        return readElementSection(doc, elementNode, text);
    }

    protected boolean readElementSection(StyledDocument doc, Element section, String text)
        throws BadLocationException {
        if (!section.getAttribute("Name").equals("section")) {
            return false;
        }

        // item(0) is this section's own Elements, since its Attributes block, written first,
        // contains no Elements.
        Element elementsNode = (Element)section.getElementsByTagName("Elements").item(0);
        // getElementsByTagName returns every descendant, including the runs inside paragraphs, so
        // the loop takes only direct children of this Elements node as paragraphs.
        NodeList nodeList = elementsNode.getElementsByTagName("Element");
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element el = (Element)nodeList.item(i);
            if (el.getParentNode() == elementsNode) {
                boolean ok = readElementParagraph(doc, el, text);
                if (!ok) {
                    return false;
                }
            }
        }
        return true;
    }

    protected boolean readElementParagraph(StyledDocument doc, Element paragraph, String text)
        throws BadLocationException {
        if (!paragraph.getAttribute("Name").equals("paragraph")) {
            return false;
        }

        Element elementsNode = (Element)paragraph.getElementsByTagName("Elements").item(0);
        // A missing or non-numeric Start or End throws NumberFormatException to the caller.
        int start = Integer.parseInt(paragraph.getAttribute("Start"));
        int end = Integer.parseInt(paragraph.getAttribute("End"));

        // Read style
        Element attributesNode = (Element)paragraph.getElementsByTagName("Attributes").item(0);
        Style defaultStyle = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
        // The style is named after its range, e.g. "0-12", and falls back to the default style for
        // anything not set below.
        Style style = doc.addStyle(start+"-"+end, defaultStyle);

        NodeList nodeList = attributesNode.getElementsByTagName("Attribute");
        for (int i= 0; i < nodeList.getLength(); i++) {
            Element attr = (Element)nodeList.item(i);
            if (attr.getParentNode() == attributesNode) {
                String name = attr.getAttribute("Name");
                
                // Only alignment is restored for paragraphs; the value is a StyleConstants
                // alignment constant, such as 1 for centred.
                if (name.equals("Alignment")) {
                    StyleConstants.setAlignment(style,
                                                Integer.parseInt(attr.getAttribute("Value")));
                } 
            }
        }
        
        // The length is End minus Start, e.g. 0 and 12 cover 12 characters. Passing true replaces
        // the attributes the paragraph took over from the one split before it.
        doc.setParagraphAttributes(start, end - start, style, true);

        nodeList = elementsNode.getElementsByTagName("Element");
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element el = (Element)nodeList.item(i);
            if (el.getParentNode() == elementsNode) {
                boolean ok = readElementContent(doc, el, text);
                if (!ok) {
                    return false;
                }
            }
        }
        return true;

    }

    protected boolean readElementContent(StyledDocument doc, Element content, String text)
        throws BadLocationException {

        // Icon runs take the same path as text runs: the picture travels in an icon attribute, and
        // the run still inserts its own slice of the text.
        String type = content.getAttribute("Name");
        if (!type.equals("content") && !type.equals("icon")) {
            return false;
        }

        // read style
        int start = Integer.parseInt(content.getAttribute("Start"));
        int end = Integer.parseInt(content.getAttribute("End"));
        Element attributesNode = (Element)content.getElementsByTagName("Attributes").item(0);
        Style defaultStyle = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
        Style style = doc.addStyle(start+"-"+end, defaultStyle);

        NodeList nodeList = attributesNode.getElementsByTagName("Attribute");
        for (int i= 0; i < nodeList.getLength(); i++) {
            Element attr = (Element)nodeList.item(i);
            if (attr.getParentNode() == attributesNode) {
                String name = attr.getAttribute("Name");

                // The picture bytes are rebuilt from the Value string with Record.stringToArray
                // and paired with Ratio; an IOException is printed, and the run is then inserted
                // without a picture.
                if (name.equals("icon")) {
                    try {
                        String iconData = attr.getAttribute("Value");
                        float ratio = Float.parseFloat(attr.getAttribute("Ratio"));

                        byte[] bytes = Record.stringToArray(iconData);
                        ImageIconData icon = new ImageIconData(bytes, ratio);
                        StyleConstants.setIcon(style, icon);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                } else if (name.equals("family")) {
                    StyleConstants.setFontFamily(style, attr.getAttribute("Value"));
                } else if (name.equals("size")) {
                    StyleConstants.setFontSize(style,
                                               Integer.parseInt(attr.getAttribute("Value")));
                } else if (name.equals("italic")) {
                    // Only the exact string true sets a flag; any other value, including an empty
                    // one, sets it to false.
                    StyleConstants.setItalic(style,
                                             attr.getAttribute("Value").equals("true"));
                } else if (name.equals("bold")) {
                    StyleConstants.setBold(style,
                                           attr.getAttribute("Value").equals("true"));
                } else if (name.equals("underline")) {
                    StyleConstants.setUnderline(style,
                                                attr.getAttribute("Value").equals("true"));
                } else if (name.equals("strikethrough")) {
                    StyleConstants.setStrikeThrough(style,
                                                    attr.getAttribute("Value").equals("true"));
                } else if (name.equals("foreground")) {
                    // Each channel is a separate attribute, and a value outside 0 to 255 makes the
                    // Color constructor throw IllegalArgumentException.
                    int red = Integer.parseInt(attr.getAttribute("Red"));
                    int green = Integer.parseInt(attr.getAttribute("Green"));
                    int blue = Integer.parseInt(attr.getAttribute("Blue"));
                    StyleConstants.setForeground(style, new Color(red, green, blue));
                } else if (name.equals("name")
                           || name.equals("resolver")
                           || name.equals("icon")
                           || name.equals("$ename")) {
                    // ignore system added attributes
                } else {
                    // Any other name is only reported, so the run keeps the default style for that
                    // attribute.
                    System.err.println("Unhandled attribute " + name);
                }
            }
        }

        // The last run ends one past the text, on the trailing newline every Swing document has,
        // so End is clamped; with 12 characters of text, a run from 10 to 13 inserts substring(10,
        // 12).
        String contentText = text.substring(start, end <= text.length() ? end : text.length());
        // Inserting at Start works only if every earlier run is already in, which holds when runs
        // are read in ascending order.
        doc.insertString(start, contentText, style);
        return true;
    }
}
