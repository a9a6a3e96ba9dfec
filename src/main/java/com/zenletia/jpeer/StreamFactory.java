/*
 * Builds ByteInputStream objects either from a string or from a file path, passing true in the
 * file case.
 */
package com.zenletia.jpeer;

/**
 * StreamFactory acts as factory for ByteInputStream types.
 */
public class StreamFactory {

    public StreamFactory() {
    }

    public static ByteInputStream createByteInputStreamFromString(String s,int dummy) {
      return new ByteInputStream(s);
    }

    public static ByteInputStream createByteInputStreamFromFile(String path) {
      return new ByteInputStream(path,true);
    }

}
