/*
 * Loads a named XML store from the storage data path, decrypting an existing file read as UTF-8,
 * or starts a new document with a single RootElement when no file exists. The root is then exposed
 * as a wrapped element that keeps a link back to this store.
 */
package com.zenletia.jpeer;

import com.zenletia.jpeerx.Decryptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.w3c.dom.Document;

/**
* XML database implementation. An existing database file
* is decrypted when it gets loaded from the file system.
**/

public class XMLDatabase {    
    String fileName;
    Document document;
    XMLElement rootElement;

    public XMLDatabase(String aName) throws java.io.IOException {
        // The name is joined to the data path with no separator added here, e.g. "data/" and
        // "Test" give "data/Test.xml".
        fileName = StorageManager.getDataPath() + aName + ".xml";
        File file = new File(fileName);
        if (file.isFile())
            document = Misc.parseDocument(new Decryptor(new InputStreamReader(new FileInputStream(fileName), "UTF8")));
        else {
            document = Misc.newDocument();
            document.appendChild(document.createElement("RootElement"));            
        }    
    }

    public XMLElement getRootElement() {
        // Created on the first call and cached, so every later call returns the same wrapper.
        if (rootElement == null) 
            rootElement = new XMLElement(document.getDocumentElement(), this);
        return rootElement;    
    }

    public static void main(String args[]) throws java.io.IOException {
        System.out.println("Started");
        StorageManager.setDataPath("c:\\jdk\\dev");
        XMLDatabase db1 = new XMLDatabase("Test");
        XMLElement root = db1.getRootElement();    
        System.out.println("Generating");
        System.out.println(root.toString());
    }

}
