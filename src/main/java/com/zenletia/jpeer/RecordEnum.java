/*
 * Walks records from one of three sources picked by the constructor: a Hashtable of records keyed
 * by Double, an Iterator of Records, or a DoubleEnum of IDs looked up in an engine. hasMore and
 * openNext test the sources in the same order: iterator first, then the ID enumeration, then the
 * table keys.
 */
package com.zenletia.jpeer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class RecordEnum {

  Hashtable records;
  Enumeration keys;

  DoubleEnum doubleEnum;

  RecordSetEngine engine;

  Iterator iterator;

  public RecordEnum() {
    super();
  }

  public RecordEnum(Hashtable records) {
    super();
    this.records = records;
    keys = records.keys();
  }

  public RecordEnum(Iterator it) {
    super();
    iterator = it;
  }

  public RecordEnum(DoubleEnum doubleEnum, RecordSetEngine engine) {
    super();
    this.doubleEnum = doubleEnum;
    this.engine = engine;
  }

  public boolean hasMore() {
    if (iterator != null) return iterator.hasNext();
    else if (doubleEnum != null) return doubleEnum.hasMore();
    else return keys.hasMoreElements();
  }
  public Record openNext() {
    if (iterator != null) return (Record)iterator.next();
    else if (doubleEnum != null) {
      // Each ID is resolved with openRecord only now, so an ID with no record yields a trace and a
      // null result.
      Double key = doubleEnum.openNext();
      Record result = engine.openRecord(key);
      if (result == null)
        Misc.trace("##### Eintrag im Iterator ist Null! #####");
      return result;
    } // doubleEnum
    else {
      Double key = (Double) keys.nextElement();
      return (Record) records.get(key);
    }                         
  }
}
