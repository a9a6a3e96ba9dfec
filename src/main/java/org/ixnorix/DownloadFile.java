/*
 * Holds a downloadable file's title, text, file name and data as strings, plus a record id. The id
 * stays null with the four-argument constructor until the container assigns one when saving. A
 * nested comparator orders files by title.
 */
package org.ixnorix;

import java.util.Comparator;

public class DownloadFile {
     String title;
     String text;
     String data;
     String fileName;
     public Double id;

     public DownloadFile(String title, String text, String fileName, String data, Double id) {
          this(title, text, fileName, data);
          this.id = id;
     }

     public DownloadFile(String title, String text, String fileName, String data) {
          this.title = title;
          this.text = text;
          this.fileName = fileName;
          this.data = data;
     }

     /**
      * Changes only title and text; file name, data and id stay as they are.
      */
     public void modify(String title, String text) {
          this.title = title;
          this.text = text;
     }

     public String getTitle() {
          return this.title;
     }

     public String getText() {
          return this.text;
     }

     public String getFileName() {
          return this.fileName;
     }

     public String getData() {
          return this.data;
     }

     public Double getID() {
          return this.id;
     }

     public static class DownloadFileComparator implements Comparator {
          public int compare(Object o1, Object o2) {
               DownloadFile f1 = (DownloadFile)o1;
               DownloadFile f2 = (DownloadFile)o2;
               // Uses plain String.compareTo, so the order is case-sensitive by character code and
               // both titles must be non-null.
               return f1.title.compareTo(f2.title);
          }
     }
}
