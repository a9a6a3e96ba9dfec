/*
 * Enumerates Records straight from a Java iterator, overriding both methods so the inherited
 * source fields stay unused.
 */
package com.zenletia.jpeer;

import java.util.Iterator;

/**
 * Record enumeration backed by a java iterator.
 */
public class RecordEnumImpl extends RecordEnum {

  protected Iterator iter;

  public RecordEnumImpl(Iterator iter) {
    super();
    this.iter = iter;
  }

  public boolean hasMore() {
    return iter.hasNext();
  }

  public Record openNext() {
    return (Record)iter.next();
  }

}
