/*
 * Static helpers that resolve database files against a shared data path and build XML documents
 * and elements. Create, open, exists, delete and move all prefix the file name with dataPath, so
 * setDataPath must run first for files outside the working directory.
 */
package com.zenletia.jpeer;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;

/**
 * Static helpers for the data path, database files and temporary XML documents.
 */
public class StorageManager {

  static String dataPath = ""; // default path is the working directory !

  static DocumentBuilder builder = null;

  /**
   * Because the field is cleared first, each call builds a fresh builder; on configuration failure
   * the error is printed and null returned.
   */
  public static DocumentBuilder getDocumentBuilder() {
    // a new builder is created on every call
    builder = null;
    if (builder == null) {
      try {
        builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      }
      catch (ParserConfigurationException e) { System.err.println(e.toString()); }
    }
    return builder;
  }



  public static void setDataPath(String p) {
    // Adds a slash unless the path already ends in one of either kind, e.g. "data" becomes
    // "data/"; an empty string throws from charAt.
    if (p.charAt(p.length()-1) != '\\' && p.charAt(p.length()-1) != '/')
      p += '/';
    dataPath = p;
  }

  public static String getDataPath() {
    return dataPath;
  }

  public static XMLDocument createTemporaryXMLDocument() {
    return new XMLDocument("Temp",null,"Temp");
  }

  public static Element createTemporaryElement(String tag,Element parent) {
    // Without a parent the element belongs to a new document and stays unattached; with one it is
    // created in the parent's document and appended.
    if (parent == null)
      return getDocumentBuilder().newDocument().createElement(tag);
    else {
      Element el = parent.getOwnerDocument().createElement(tag);
      parent.appendChild(el);
      return el;
    }
  }

  public static Database createDatabase(String filename) {
    return new Database(dataPath+filename,true);
  }

  public static boolean databaseExists(String filename) {
    File file = new File(dataPath+filename);
    if (file.isFile()) return true; else return false;
  }

  /**
   * Opens an existing database file in the data path.
   */

  public static Database openDatabase(String filename) {
    return new Database(dataPath+filename,false);
  }

  public static void deleteDatabase(String filename) {
    File file = new File(dataPath+filename);
    file.delete();
  }

  public static void moveDatabase(String oldFilename, String newFilename) {
    File oldFile, newFile;
    oldFile = new File(dataPath+oldFilename);
    newFile = new File(dataPath+newFilename);
    oldFile.renameTo(newFile);
  }


  public static StorageManager getInstance() {
    return new StorageManager();
  }


}
