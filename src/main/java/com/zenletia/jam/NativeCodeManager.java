/*
 * Manager whose init returns a new instance. If construction raises UnsatisfiedLinkError, it
 * prints the library path and returns null instead.
 */
package com.zenletia.jam;

public class NativeCodeManager extends JamDriverAbstractManager {
    public static JamDriverAbstractManager init() {
        try {
            return new NativeCodeManager();
        } catch(UnsatisfiedLinkError e) {
            System.err.println("Native code library not found in " +
                    System.getProperty("java.library.path"));
            return null;
        }
    }

    public String getVersion() {
        return "Native code manager, v1, JAM edition";
    }
}
