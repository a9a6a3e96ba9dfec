package com.zenletia.jpeer;

import java.util.HashMap;
import java.util.Map;

/**
 * A property list manages a RecordSetEngine (component _PropertyList_ ), where
 * each record contains a field Name and a field Value. Values are stored as strings.
 */
public class PropertyList {

  protected RecordSetEngine engine;
  protected String name;
  protected Transaction transaction;
  /**
   * Cache from full record name to value. It stays null until the first openPropertyAsString, and
   * after that setProperty keeps it in step; an abort or a failed read drops it again.
   */
  protected HashMap map;

  /**
   * Creates a property list on the RecordSetEngine opened from the tool given as argument.
   */
  public PropertyList(Tool tool) {
    this(tool,null);
  }

  /**
   * Creates a property list on the RecordSetEngine opened from the tool given as argument.
   * The string argument is used for prefixing property names to form the name of
   * the corresponding engine record.
   */
  public PropertyList(Tool tool,String name) {
    this.name = name;
    engine = (RecordSetEngine)tool.getComponentContainer().openComponentByName("_PropertyList_");
  }

  public String getName() { return name; }

  /**
   * Opens a transaction. All write operations following will be collected into that transaction
   * until commit or abort will be called.
   */
  public synchronized Transaction openTransaction() {
    return transaction = engine.openTransaction(false);
  }

  /**
   * Commits open transaction.
   */
  public synchronized void commit() {
    transaction.commit();
    transaction = null;
  }

  /**
   * Aborts open transaction.
   */
  public synchronized void abort() {
    transaction.abort();
    transaction = null;
    // The cache may hold values set in the aborted transaction: it is filled again on the next read.
    map = null;
  }

  /**
   * Writes the property with the string value given as argument making it persistent
   */
  public void setProperty(String propertyName, Object value) {
    setProperty(propertyName,value,true);
  }

  /**
   * Writes the property with the string value given as argument making it persistent
   */
  public void setProperty(String propertyName, Object value,boolean syn) {
    // The full name is the list name and the property joined by '$'. For example, list "Prefs" and
    // property "color" give "Prefs$color". Without a list name, the property name is used as is.
    String fullName =
            getName()==null ? propertyName :
            getName()+"$"+propertyName;

    // A transaction is opened here only when none was opened through openTransaction. Otherwise
    // the write joins the open transaction and waits for commit().
    Transaction t = transaction==null ? engine.openTransaction(false) : null;

    try {
      RecordEnum en = engine.openRecordEnum();
      
      // Only the first record with this name is removed before the new one is added, so setting a
      // property replaces it instead of adding a second record.
      while (en.hasMore()) {
        Record r = en.openNext();
        if (fullName.equals(r.openFieldAsString("Name"))) {
          // if record exists with propertyName erase it
          engine.removeRecord(r.getRecordID(),syn);
          break;
        }
      }

      // create record with property name and value
      Record r = new Record();
      r.setFieldAsString("Name",fullName);
      r.setFieldAsString("Value",value.toString());
      engine.addRecord(r,syn);
      if (t!=null) t.commit();

      // This is reached only when the write did not throw, so the cache never holds a value that
      // failed to store.
      if (map!=null) map.put(fullName,value.toString());
      
    } catch (Exception e) {
      if (t!=null) t.abort();
      // Failures are reported and not rethrown, so callers cannot tell that the write was lost.
      Misc.error("Cannot set property");
    }
  }

  /**
   *  Returns the String value of the property with the given propertyName
   */
  public String openPropertyAsString(String propertyName) {
    String fullName =
            getName()==null ? propertyName :
            getName()+"$"+propertyName;

    String result = null;
    // Once the cache exists, reads come only from it. Changes made through another PropertyList
    // instance or directly on the engine are not seen here.
    if (map!=null) {
      result = (String)map.get(fullName);
    }
    else {
      // if not in map: initialize property map from recordSet engine
      // ... and remember
      Transaction t = engine.openTransaction(true);
      try {
        if (map==null) {
          // fill hashmap with all record entries
          map = new HashMap();
          RecordEnum en = engine.openRecordEnum();
          while (en.hasMore()) {
            Record r = en.openNext();
            String name = r.openFieldAsString("Name");
            String value = r.openFieldAsString("Value");
            map.put(name,value);
          }
        }
        // This is null when the property is absent; hasProperty depends on that.
        result = (String)map.get(fullName);
        t.endRead();
      }
      catch (Exception e) {
        t.abort();
        // A partly filled cache is dropped, so the next read fills it again.
        map = null;
        Misc.error("Cannot open property: "+getName()+"/"+propertyName);
      }
    }

    return result;
  }

  /**
   * Returns a Map with all property list records.
   */
  public Map getAllProperties() {
    // This reads the engine rather than the cache. Keys are full names with the list prefix. On
    // failure, whatever was collected so far is returned.
    HashMap result = new HashMap();
    Transaction t = engine.openTransaction(true);
    try {
      RecordEnum en = engine.openRecordEnum();
      while (en.hasMore()) {
        Record r = en.openNext();
        result.put(r.openFieldAsString("Name"),r.openFieldAsString("Value"));
      }
      t.endRead();
      return result;
    }
    catch (Exception e) {
      t.abort();
      Misc.error("Cannot get all properties");
    }
    return result;
  }

  /**
   * Shortcut for hasProperty().
   */
  public boolean propertyExists(String propertyName) {
    return hasProperty(propertyName);
  }

  /**
   * return true if list has an entry with the given name
   */
  public boolean hasProperty(String propertyName) {
    // A property stored as "" still exists; only null means absent.
    return openPropertyAsString(propertyName) != null;
  }

}
