/*
 * Holds links in a title-sorted set and an id map, plus a sorted set of the categories seen, and
 * optionally mirrors changes into a record set. The loading constructor reads each record while
 * autoSave is still false, so addLink only fills memory, and sets autoSave in a finally block
 * afterwards. add replaces a held link with the same id, saves when autoSave is on, then indexes
 * the link and its category. Links of one category are filtered lazily from the title order.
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

public class LinkContainer {
     /**
      * Sorted by LinkComparator, so a link whose title equals one already held is not added here,
      * though hashLinks still gets it.
      */
     SortedSet links;
     HashMap hashLinks;
     /**
      * Every added link's category goes in and nothing is ever taken out, so categories of removed
      * links stay listed.
      */
     SortedSet categories;
     RecordSetEngine recordSet;
     boolean autoSave;

     public LinkContainer() {
          this.autoSave = false;
          this.links = new TreeSet(new LinkComparator());
          this.categories = new TreeSet(new CEStringComparator());
          this.hashLinks = new HashMap();
     }

     public LinkContainer(RecordSetEngine rs) {
          this(rs, false);
     }

     /**
      * Privileg counts as true only when the field exists and equals "1". A failure aborts the
      * transaction and keeps the links read so far.
      */
     public LinkContainer(RecordSetEngine rs, boolean autoSave) {
          this();
          this.recordSet = rs;
          Transaction tr = rs.getTool().getTelespace().openTransaction(true);

          try {
               RecordEnum en = rs.openRecordEnum();

               while(en.hasMore()) {
                    Record r = en.openNext();
                    String title = r.openFieldAsString("Title");
                    String category = r.openFieldAsString("Category");
                    String description = r.openFieldAsString("Description");
                    String url = r.openFieldAsString("URL");
                    Link e = new Link(title, category, description, url, r.getRecordID());
                    if (r.hasField("Privileg") && r.openFieldAsString("Privileg").equals("1")) {
                         e.privileg = true;
                    }

                    this.addLink(e);
               }

               tr.endRead();
          } catch (Exception ex) {
               tr.abort();
               ex.printStackTrace();
          } finally {
               this.autoSave = autoSave;
          }

     }

     /**
      * A save stores the privileg flag as "1" or "0". A new link takes the id read from the record
      * after addRecord; without a save it keeps a null id and is mapped under null. A failed save
      * is only printed, and the link is still indexed in memory.
      */
     public void add(Link e) {
          if (e.getID() != null) {
               Link old = this.getLink(e.getID());
               if (old != null) {
                    this.links.remove(old);
               }
          }

          if (this.autoSave) {
               Transaction tr = this.recordSet.getTool().getTelespace().openTransaction(false);

               try {
                    Record r = new Record();
                    r.setFieldAsString("Title", e.getTitle());
                    r.setFieldAsString("Category", e.getCategory());
                    r.setFieldAsString("Description", e.getDescription());
                    r.setFieldAsString("URL", e.getUrl());
                    r.setFieldAsString("Privileg", e.privileg ? "1" : "0");
                    Double id = e.getID();
                    if (id != null) {
                         this.recordSet.replaceRecord(id, r);
                    } else {
                         this.recordSet.addRecord(r);
                         e.id = r.getRecordID();
                    }

                    tr.commit();
               } catch (Exception ex) {
                    tr.abort();
                    ex.printStackTrace();
               }
          }

          this.links.add(e);
          this.hashLinks.put(e.getID(), e);
          this.addCategory(e.getCategory());
     }

     public void addLink(Link e) {
          this.add(e);
     }

     public void addCategory(String category) {
          this.categories.add(category);
     }

     public Link getLink(Double id) {
          return (Link)this.hashLinks.get(id);
     }

     /**
      * The id must be present. The link leaves memory before the record delete, which runs only
      * with autoSave and is only printed on failure.
      */
     public void remove(Double id) {
          Link e = this.getLink(id);
          this.hashLinks.remove(id);
          this.links.remove(e);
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

     public Iterator getIterator() {
          return this.links.iterator();
     }

     public Iterator getCategoriesIterator() {
          return this.categories.iterator();
     }

     /**
      * Yields only links whose category equals the given one exactly, in title order.
      */
     public Iterator getIterator(String category) {
          return new LinkContainer.LinksByCategoryIterator(category, this.getIterator());
     }

     /**
      * Look-ahead iterator: nextLink holds the next matching link or null, primed by the
      * constructor, so hasNext is a null check.
      */
     private static class LinksByCategoryIterator implements Iterator {
          String category;
          Iterator iterator;
          Link nextLink;

          LinksByCategoryIterator(String category, Iterator iterator) {
               this.category = category;
               this.iterator = iterator;
               this.moveNext();
          }

          // Advances to the next link of the wanted category, or null when none is left.
          void moveNext() {
               Link link;
               do {
                    if (!this.iterator.hasNext()) {
                         this.nextLink = null;
                         return;
                    }

                    // Links whose category is null never match, while a null filter category would
                    // throw on equals.
                    link = (Link)this.iterator.next();
               } while(!this.category.equals(link.getCategory()));

               this.nextLink = link;
          }

          public boolean hasNext() {
               return this.nextLink != null;
          }

          /**
           * Returns the pre-fetched link and fetches the following one; past the end it returns
           * null rather than throwing.
           */
          public Object next() {
               Link result = this.nextLink;
               this.moveNext();
               return result;
          }

          /**
           * Does nothing, so links cannot be removed through this iterator.
           */
          public void remove() {
          }
     }
}
