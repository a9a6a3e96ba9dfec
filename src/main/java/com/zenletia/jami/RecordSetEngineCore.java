/*
 * Declares a record set addressed by string IDs: create, count, add, replace, remove, open and
 * enumerate records, and open a transaction.
 */
package com.zenletia.jami;

import java.util.Iterator;

public interface RecordSetEngineCore {

  public Record createRecord();

  public int getNumRecords();

  public boolean hasRecord(String id);

  public void addRecord(Record r);

  public void replaceRecord(String id, Record r);

  public void removeRecord(String id);

  public void removeMultipleRecords(Iterator ids);

  public Record openRecord(String id);

  public Iterator getRecordEnum();

  public Iterator getRecordIDEnum();

  /**
   * Distinct int codes 0, 1 and 2, one for each named kind of record change.
   */
  public static final int Added = 0;
  public static final int Removed = 1;
  public static final int Replaced = 2;

  public Transaction openTransaction(boolean writeable);
}
