/*
 * Base for managers that report a version string, which toString returns; this base init returns
 * null.
 */
package com.zenletia.jam;

public abstract class JamDriverAbstractManager {
    public static JamDriverAbstractManager init() {
        return null;
    }

    public abstract String getVersion();

    public String toString() {
        return getVersion();
    }
}
