/*
 * Keeps dictionary entries in three indexes at once: a set sorted by source phrase, a set sorted
 * by target phrase, and a map from record id. addEntry, remove and modify update all three
 * together, while the iterators and searches read the sorted sets. The record-set constructor
 * fills the indexes inside a transaction.
 */
package org.ixnorix;

import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Transaction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

public class Dictionary {
     /**
      * Ordered by DictionaryComparator, so an entry whose phrase compares equal to one already
      * held is not added to that set, though the map still gets it.
      */
     SortedSet sourcePhrases;
     SortedSet targetPhrases;
     HashMap phrases;

     public Dictionary() {
          this.sourcePhrases = new TreeSet(new DictionaryComparator(true));
          this.targetPhrases = new TreeSet(new DictionaryComparator(false));
          this.phrases = new HashMap();
     }

     /**
      * Reads SourcePhrase and TargetPhrase from each record and commits on success. On any failure
      * the entries read so far stay, the transaction is ended with endRead, and the message goes
      * to standard error.
      */
     public Dictionary(RecordSetEngine rse) {
          this();
          Transaction tr = rse.getTool().getTelespace().openTransaction(true);

          try {
               RecordEnum en = rse.openRecordEnum();

               while(en.hasMore()) {
                    Record r = en.openNext();
                    String sourcePhrase = r.openFieldAsString("SourcePhrase");
                    String targetPhrase = r.openFieldAsString("TargetPhrase");
                    DictionaryEntry e = new DictionaryEntry(sourcePhrase, targetPhrase, r.getRecordID());
                    this.addEntry(e);
               }

               tr.commit();
          } catch (Exception ex) {
               tr.endRead();
               System.err.println("Cannot initialize Dictionary: " + ex.toString());
          }

     }

     public void addEntry(DictionaryEntry e) {
          this.sourcePhrases.add(e);
          this.targetPhrases.add(e);
          this.phrases.put(e.getID(), e);
     }

     public DictionaryEntry getEntry(Double id) {
          return (DictionaryEntry)this.phrases.get(id);
     }

     /**
      * Expects an id that is present; the entry is fetched from the map first because the sorted
      * sets find it by comparing phrases.
      */
     public void remove(Double id) {
          DictionaryEntry e = (DictionaryEntry)this.phrases.get(id);
          this.sourcePhrases.remove(e);
          this.targetPhrases.remove(e);
          this.phrases.remove(id);
     }

     /**
      * The sets must drop the entry before the setters run, because a TreeSet locates an element
      * by comparing its current phrases.
      */
     public void modify(Double id, String sourcePhrase, String targetPhrase) {
          DictionaryEntry e = (DictionaryEntry)this.phrases.get(id);
          // Taken out of the sorted sets while its keys change, then sorted in anew.
          this.sourcePhrases.remove(e);
          this.targetPhrases.remove(e);
          e.setSourcePhrase(sourcePhrase);
          e.setTargetPhrase(targetPhrase);
          this.addEntry(e);
     }

     public Iterator getSourcePhrases() {
          return this.sourcePhrases.iterator();
     }

     public Iterator getTargetPhrases() {
          return this.targetPhrases.iterator();
     }

     /**
      * Case-sensitive substring match over every entry, in source-phrase order. An empty search
      * string matches all entries because indexOf("") is 0.
      */
     public Vector searchInSourcePhrases(String searchString) {
          Vector result = new Vector();
          Iterator i = this.sourcePhrases.iterator();

          while(i.hasNext()) {
               DictionaryEntry e = (DictionaryEntry)i.next();
               if (e.getSourcePhrase().indexOf(searchString) != -1) {
                    result.addElement(e);
               }
          }

          return result;
     }

     /**
      * Same match on target phrases, with results in target-phrase order.
      */
     public Vector searchInTargetPhrases(String searchString) {
          Vector result = new Vector();
          Iterator i = this.targetPhrases.iterator();

          while(i.hasNext()) {
               DictionaryEntry e = (DictionaryEntry)i.next();
               if (e.getTargetPhrase().indexOf(searchString) != -1) {
                    result.addElement(e);
               }
          }

          return result;
     }
}
