/*
 * Orders a collection of records once, at construction, into a sorted set that iterator walks.
 * Either the caller supplies a comparator, or one compares the named fields as strings in the
 * given order through CEStringComparator, optionally descending. Records that compare equal are
 * all kept, which a plain TreeSet would not do. The set is filled from the collection as it stands
 * then, so later changes to the collection are not seen.
 */
package com.zenletia.helper;

import com.zenletia.jpeer.Misc;
import com.zenletia.jpeer.Record;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.ixnorix.CEStringComparator;

public class RecordSorter {
  protected Collection records;
  protected SortedSet sorted;
  protected Comparator comparator;
  protected boolean descending = false;
  
  public RecordSorter(Collection records, final String[] fields) {
    this(records, fields, false);
  }
  
  public RecordSorter(Collection records, final String[] fields, boolean descending) {
  	this.descending = descending;
    init(records, this.comparator = new Comparator() {
    	CEStringComparator comp = new CEStringComparator(null, CEStringComparator.AUTO);
    	{
    		comp.setDescending(descending);
    	}
      public int compare(Object o1, Object o2) {
        Record r1 = (Record) o1;
        Record r2 = (Record) o2;
        int res = -1;
        for (int i = 0; i < fields.length; i++) {
          // Fields are tried in order and the first one that differs decides; with {"Name",
          // "FirstName"}, two records with Name "1" are ordered by FirstName.
          res = comp.compare(r1.openFieldAsString(fields[i]), r2.openFieldAsString(fields[i]));
          if (res != 0) {
            return res;
          }
        }
        // If every field is equal, 0 is returned; init keeps such records apart.
        return res;
      }
    });
  }
  
  public RecordSorter(Collection records, Comparator comp) {
    init(records, comp);
  }
  
  protected void init(Collection records, final Comparator comp) {
  	this.records = records;
  	this.comparator = comp;
  	// Records that the comparator finds equal are all kept, in the order they are added.
  	sorted = new TreeSet(new Comparator() {
  		public int compare(Object o1, Object o2) {
  			int res = comp.compare(o1, o2);
  			// A TreeSet drops an element its comparator finds equal to one it holds, so equal but
  			// distinct records get 1 instead; the same object still gives 0 and is held once.
  			return res != 0 || o1 == o2 ? res : 1;
  		}
  	});
  	sorted.addAll(records);
  }
  
  public Iterator iterator() {
    return sorted.iterator();
  }
  
  /**
   * Builds three records, two sharing Name "1", and traces them in sorted order.
   */
  public static void main(String[] args) {
    Set docs = new HashSet();
    
    Record d = new Record();
    d.setFieldAsString("Name", "1");
    d.setFieldAsString("FirstName", "Anna");
    docs.add(d);
    
    d = new Record();
    d.setFieldAsString("Name", "1");
    d.setFieldAsString("FirstName", "Karin");
    docs.add(d);   

    d = new Record();
    d.setFieldAsString("Name", "2");
    docs.add(d);
    
    RecordSorter rs = new RecordSorter(docs,
    	new String[] {"Name", "FirstName"});
    for (Iterator it = rs.iterator(); it.hasNext(); ) {
    	d = (Record) it.next();
    	Misc.trace(d.openFieldAsString("Name") + " " + d.openFieldAsString("FirstName"));
    }
  }
}
