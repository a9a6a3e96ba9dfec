/*
 * Holds an in-memory XML tree for a storage document. The root element is either created in its
 * own new DOM document, with a given or default tag name, or supplied by the caller, and it can be
 * replaced later. Helpers parse elements from byte or character streams and unwrap a JamCode
 * envelope whose text holds an encoded inner document. A command-line entry point writes such an
 * envelope around a file's contents.
 */
package com.zenletia.jpeer;

import de.belvotia.util.ElementWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
* Implements xml objects
**/

public class XMLDocument extends AbstractDocument {
    Element root;
    
    public XMLDocument(String aPath, Database aStorage) {
        this (aPath, aStorage, "RootElement");
    }

    public XMLDocument(String aPath, Database aStorage, String aRootName) {
        super(aPath, aStorage);
        // Each instance gets its own new DOM document as owner, so by DOM rules nodes from other
        // documents must be imported or adopted before they are appended under this root.
        root = StorageManager.getDocumentBuilder().newDocument().createElement(aRootName);
    }        

    public XMLDocument(String aPath, Database aStorage, Element aRoot) {
        super(aPath, aStorage);
        root = aRoot;
    }        
    
    public int getType() {
        return XML;
    }

    public Element getDocumentElement() {
        return openRootElement();
    }     
      
    public ElementWrapper openRootElementWrapper() {
        return new ElementWrapper(root);
    }                   

    public Element openRootElement() {
        return root;        
    }                   
    
    public void setRootElement(Element aRoot) {
        root = aRoot;
    }
        
    public Element createElement(String aTagName, Element aParent) {
        // Creation goes through the storage manager's temporary-element helper rather than through
        // the root's owner document.
        return StorageManager.createTemporaryElement(aTagName, aParent);
    }    

    public ElementWrapper createElementWrapper(String aTagName, Element aParent) {
        return new ElementWrapper(createElement(aTagName, aParent));
    }

    public Element createElementFromStream(InputStream aStream) {
        try {
            Element e = StorageManager.getDocumentBuilder().parse(new InputSource(aStream)).getDocumentElement();
            // A root named JamCode is an envelope: its first child's text is turned back into a
            // stream and parsed, and that inner document's root is returned instead.
            if (e.getNodeName().equals("JamCode")) {
                e = Misc.parseDocument(Record.stringToStream(e.getFirstChild().getNodeValue())).getDocumentElement();
            }    
            return e;
        } catch (Exception e1) {                   
            // Any parse failure is printed and yields null, so callers must check the result.
            e1.printStackTrace();
        }    
        return null;
    }

    public Element createElementFromStream(Reader aStream) {
        return createElementFromReader(aStream);
    }

    static public Node createTextNode(String aString) {
        return StorageManager.getDocumentBuilder().newDocument().createTextNode(aString);
    }

    static public Element createElementFromReader(Reader aStream) {
        try {
            return StorageManager.getDocumentBuilder().parse(new InputSource(aStream)).getDocumentElement();
        } catch (Exception e1) {                   
            e1.printStackTrace();
        }    
        return null;
    }

    static public void main(String args[]) throws java.io.IOException {
        // With the arguments encode, an input path and an output path, the raw input text is
        // wrapped in a JamCode element with Type 1 and written as UTF-8. Any other first argument
        // does nothing.
        if (args[0].equals("encode")) {
            InputStream inputStream = new BufferedInputStream(new FileInputStream(args[1]));
            String fileText = Record.streamToString(inputStream);
            inputStream.close();
            PrintWriter out = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(args[2])), "UTF8"));
            out.print("<JamCode Type=\"1\">");
            out.print(fileText);
            out.println("</JamCode>");
            out.close();   
        }
    }

}
