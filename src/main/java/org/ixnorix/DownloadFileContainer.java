/*
 * Holds download files in a title-sorted set and an id map, optionally mirrors each change into a
 * record set, and writes every added file's data to disk under downloadPath. Loading goes through
 * add(e, false), so records are not saved back, yet their files are still written. autoSave is set
 * only after loading, in a finally block, so it takes effect even when loading fails. For an
 * update, add removes the old entry with the same id from the sorted set before inserting the new
 * one.
 */
package org.ixnorix;

import com.zenletia.jpeer.Misc;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Transaction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class DownloadFileContainer {
     /**
      * Ordered by title only, so a second file with an equal title is left out of the set while
      * the map still holds it.
      */
     SortedSet set;
     HashMap map;
     RecordSetEngine recordSet;
     /**
      * When true, add with realSave and remove write through to recordSet, each in its own
      * transaction.
      */
     boolean autoSave;
     String downloadPath;

     public DownloadFileContainer(String downloadPath) {
          this.autoSave = false;
          this.downloadPath = downloadPath;
          this.set = new TreeSet(new DownloadFile.DownloadFileComparator());
          this.map = new HashMap();
     }

     public DownloadFileContainer(RecordSetEngine rs, String downloadPath) {
          this(rs, downloadPath, false);
     }

     /**
      * A record without FileName gets "-" and one without Data gets an empty string.
      */
     public DownloadFileContainer(RecordSetEngine rs, String downloadPath, boolean autoSave) {
          this(downloadPath);
          this.recordSet = rs;
          Transaction tr = rs.getTool().getTelespace().openTransaction(true);

          try {
               RecordEnum en = rs.openRecordEnum();

               while(en.hasMore()) {
                    Record r = en.openNext();
                    String title = r.openFieldAsString("Title");
                    String text = r.openFieldAsString("Text");
                    String fileName = "-";
                    if (r.hasField("FileName")) {
                         fileName = r.openFieldAsString("FileName");
                    }

                    String data = "";
                    if (r.hasField("Data")) {
                         data = r.openFieldAsString("Data");
                    }

                    DownloadFile e = new DownloadFile(title, text, fileName, data, r.getRecordID());
                    this.add(e, false);
               }

               tr.endRead();
          } catch (Exception ex) {
               tr.abort();
               ex.printStackTrace();
          } finally {
               this.autoSave = autoSave;
          }

     }

     public void add(DownloadFile e) {
          this.add(e, true);
     }

     /**
      * realSave false skips the record set even when autoSave is on. Without a save, a new entry
      * keeps a null id and is mapped under null. A failed save is only printed, and the entry
      * still goes into memory and onto disk.
      */
     public void add(DownloadFile e, boolean realSave) {
          if (e.getID() != null) {
               DownloadFile old = this.getEntry(e.getID());
               if (old != null) {
                    this.set.remove(old);
               }

               // Keep the stored file when an update carries no new one.
               if (e.fileName == null && old != null) {
                    e.fileName = old.fileName;
                    e.data = old.data;
               }
          }

          if (this.autoSave && realSave) {
               Transaction tr = this.recordSet.getTool().getTelespace().openTransaction(false);

               try {
                    Record r = new Record();
                    r.setFieldAsString("Title", e.getTitle());
                    r.setFieldAsString("Text", e.getText());
                    r.setFieldAsString("FileName", e.getFileName());
                    r.setFieldAsString("Data", e.getData());
                    Double id = e.getID();
                    if (id != null) {
                         this.recordSet.replaceRecord(id, r);
                    } else {
                         this.recordSet.addRecord(r);
                         // The id is read from the record after addRecord and stored on the entry,
                         // so later adds of it replace instead of insert.
                         e.id = r.getRecordID();
                    }

                    tr.commit();
               } catch (Exception ex) {
                    tr.abort();
                    ex.printStackTrace();
               }
          }

          this.set.add(e);
          this.map.put(e.getID(), e);
          try {
               // The data string becomes a stream through Record.stringToStream and is copied into
               // the target file; a rejected name or write error is printed and the in-memory add
               // stands.
               InputStream is = Record.stringToStream(e.getData());
               OutputStream os = new FileOutputStream(this.downloadTarget(e.getFileName()));
               Misc.copyStream(is, os);
          } catch (IOException ex) {
               ex.printStackTrace();
          }

     }

     public void addEntry(DownloadFile e) {
          this.add(e, true);
     }

     /**
      * downloadPath and fileName are joined as plain strings, so downloadPath needs a trailing
      * separator to act as a folder. Both paths are made canonical, and the name is accepted only
      * when the target's parent equals that folder. With "files/", "a.txt" resolves into files,
      * while "../a.txt" or "sub/a.txt" resolve elsewhere and throw IOException.
      */
     private File downloadTarget(String fileName) throws IOException {
          File target = new File(this.downloadPath + fileName).getCanonicalFile();
          File folder = new File(this.downloadPath + "_").getCanonicalFile().getParentFile();
          if (folder != null && !folder.equals(target.getParentFile())) {
               throw new IOException("Invalid file name: " + fileName);
          }

          return target;
     }

     public DownloadFile getEntry(Double id) {
          return (DownloadFile)this.map.get(id);
     }

     /**
      * The id must be present. The entry leaves memory first, then is deleted from the record set
      * when autoSave is on; a failed delete is only printed.
      */
     public void remove(Double id) {
          DownloadFile e = this.getEntry(id);
          this.map.remove(id);
          this.set.remove(e);
          if (this.autoSave) {
               Transaction tr = this.recordSet.getTool().getTelespace().openTransaction(false);

               try {
                    this.recordSet.removeRecord(e.getID());
                    tr.commit();
               } catch (Exception ex) {
                    tr.abort();
                    System.err.println(ex.toString());
               }
          }

     }

     /**
      * Same as iterator(): files in title order.
      */
     public Iterator getIterator() {
          return this.iterator();
     }

     public Iterator iterator() {
          return this.set.iterator();
     }
}
