/*
 * Adapts a RecordEnum to hasNext/next naming, forwarding each call unchanged.
 */
package com.zenletia.jpeer;

public class RecordIterator {

  RecordEnum enumerator;

  public RecordIterator(RecordEnum enumerator) {
    super();
    this.enumerator = enumerator;
  }

  public boolean hasNext() {
    return enumerator.hasMore();
  }
  public Record next() {
    return enumerator.openNext();
  }

}
