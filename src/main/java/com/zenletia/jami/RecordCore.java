/*
 * Declares a record with a string ID whose named fields are tested, read and written as strings.
 */
package com.zenletia.jami;

public interface RecordCore {

  public String getRecordID();

  public java.util.Iterator getKeys();

  public boolean hasField(String name);

  public void setFieldAsString(String name, String content);

  public String getFieldAsString(String name);
}
