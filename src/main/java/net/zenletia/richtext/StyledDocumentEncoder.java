/*
 * Serialises a Swing StyledDocument into an XML tree and writes it to a stream. The full plain
 * text goes into one Text element, then the document's element tree is mirrored recursively, with
 * one Element per Swing element carrying its name, offsets, leaf flag and attributes. getElement
 * builds the tree without writing it, and StyledDocumentHTMLEncoder reuses that; writeDocument
 * sends it as UTF-8 through Misc.transform, and StyledDocumentDecoder reads the same layout back.
 */
package net.zenletia.richtext;

import com.zenletia.helper.ImageIconData;
import com.zenletia.jpeer.Misc;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.StorageManager;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.JTextPane;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import org.w3c.dom.Element;

public class StyledDocumentEncoder {
    protected OutputStream stream;

    public static HashMap imageFiles;

    public StyledDocumentEncoder(OutputStream s) {
        stream = s;
    }

    public static Element getElement(StyledDocument doc) 
        throws IOException, BadLocationException {
        // Text is appended before the root Element, and both readers rely on the first Element in
        // document order being the document's root section.
        Element root = StorageManager.createTemporaryElement("StyledDocument", null);
        Element textNode = root.getOwnerDocument().createElement("Text");
        root.appendChild(textNode);
        // Reading getLength characters from the start leaves out Swing's trailing newline, so the
        // last element's End can be one past this text.
        textNode.appendChild(root.getOwnerDocument().createTextNode(doc.getText(doc.getStartPosition().getOffset(), doc.getLength())));
        writeElement(doc.getDefaultRootElement(), root);
        return root;
    }

    /**
     * Translates a StyledDocument into an XML format through a stream
     */
    public void writeDocument(StyledDocument doc) 
        throws IOException, BadLocationException {
        
        Element root = getElement(doc);
        Misc.transform(root, new OutputStreamWriter(stream, "UTF8"));

        // Closing here means each encoder instance writes only one document.
        stream.close();
    }


    protected static void writeElement(javax.swing.text.Element element, Element root) {
        Element elementNode = root.getOwnerDocument().createElement("Element");
        root.appendChild(elementNode);
        elementNode.setAttribute("Name", element.getName());
        elementNode.setAttribute("Start", String.valueOf(element.getStartOffset()));
        elementNode.setAttribute("End", String.valueOf(element.getEndOffset()));
        // End is exclusive and counts the newline: a first paragraph holding "Hi" spans 0 to 3.
        elementNode.setAttribute("Leaf", element.isLeaf() ? "1" : "0");

        AbstractDocument.AbstractElement e = (AbstractDocument.AbstractElement)element;

        Element attributesNode = root.getOwnerDocument().createElement("Attributes");
        elementNode.appendChild(attributesNode);
        AttributeSet attributes = element.getAttributes();

        for (Enumeration attrs = attributes.getAttributeNames();
             attrs.hasMoreElements();) {
            Object name = attrs.nextElement();

            Element attributeNode = attributesNode.getOwnerDocument().createElement("Attribute");
            attributesNode.appendChild(attributeNode);

            attributeNode.setAttribute("Name", name.toString());
            Object value = attributes.getAttribute(name);

            // The image bytes become a string via Record.streamToString, which the decoder turns
            // back with Record.stringToArray; Ratio is kept for scaling, and on failure Value is
            // set to error.
            if (value instanceof ImageIconData) {
                try {
                    ImageIconData icon = (ImageIconData)value;
                    InputStream imageStream = new ByteArrayInputStream(icon.getImageData());
                    String data = Record.streamToString(imageStream);
                    imageStream.close();
                    attributeNode.setAttribute("Value", data);
                    attributeNode.setAttribute("Ratio", String.valueOf(icon.getRatio()));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    attributeNode.setAttribute("Value", "error");
                }
            }
            if (value instanceof JTextPane) {
                System.out.println("Text pane embedded");
            }
            // Strings, integers such as alignment or font size, and booleans such as bold are all
            // written with toString, so flags come out as the true or false text the decoder
            // compares against.
            if (value instanceof String) {
                attributeNode.setAttribute("Value", value.toString());
            }
            if (value instanceof Integer) {
                attributeNode.setAttribute("Value", value.toString());
            }
            if (value instanceof Boolean) {
                attributeNode.setAttribute("Value", value.toString());
            }
            // A style value, such as an element's resolving parent, is recorded only by its name;
            // a value of a type not handled here gets a Name and no Value.
            if (value instanceof StyleContext.NamedStyle) {
                attributeNode.setAttribute("Value", ((StyleContext.NamedStyle)value).getName());
            }
            // The colour is split into Red, Green and Blue of 0 to 255, and alpha is not kept.
            if (value instanceof Color) {
                Color c = (Color)value;
                attributeNode.setAttribute("Blue", String.valueOf(c.getBlue()));
                attributeNode.setAttribute("Red", String.valueOf(c.getRed()));
                attributeNode.setAttribute("Green", String.valueOf(c.getGreen()));
            }
        }

        // Only branch elements get an Elements child, placed after Attributes, and children are
        // written in Swing's order, which is ascending offset.
        if (!element.isLeaf()) {
            Element elementsNode = elementNode.getOwnerDocument().createElement("Elements");
            elementNode.appendChild(elementsNode);

            for (int i = 0; i < element.getElementCount(); i++) {
                javax.swing.text.Element child = element.getElement(i);
                writeElement(child, elementsNode);
            }
        }
    }
}
