/*
 * Interface for sinks that accept log messages as strings.
 */
package com.zenletia.jam;

public interface PersistentLog {
    public void writeToLog(String msg);
}
