/*
 * Declares a transaction's commit, abort and endRead operations, each without arguments or
 * results.
 */
package com.zenletia.jami;

public interface Transaction {

  public void commit();

  public void abort();

  public void endRead();
}
