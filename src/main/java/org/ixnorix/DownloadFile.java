package org.ixnorix;

import java.util.Comparator;

/**
 * A titled entry whose file content is held as a string in data. id stays null until a record id
 * is assigned.
 */
public class DownloadFile {
     String title;
     String text;
     String data;
     String fileName;
     public Double id;

     public DownloadFile(String t, String txt, String f, String c, Double i) {
          this(t, txt, f, c);
          this.id = i;
     }

     public DownloadFile(String t, String txt, String f, String c) {
          this.title = t;
          this.text = txt;
          this.fileName = f;
          this.data = c;
     }

     public void modify(String t, String txt) {
          this.title = t;
          this.text = txt;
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

     /**
      * Orders by title with String.compareTo, so in a TreeSet two files with the same title count
      * as one.
      */
     public static class DownloadFileComparator implements Comparator {
          public int compare(Object o1, Object o2) {
               DownloadFile f1 = (DownloadFile)o1;
               DownloadFile f2 = (DownloadFile)o2;
               return f1.title.compareTo(f2.title);
          }
     }
}
