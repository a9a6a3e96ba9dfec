package com.zenletia.helper;

/**
 * Standard Base64 (RFC 4648 alphabet, with padding, no line breaks) over java.util.Base64.
 */
public abstract class Base64 {
  public static String encodeBytes(byte[] source) {
    return java.util.Base64.getEncoder().encodeToString(source);
  }

  /**
   * Reverses encodeBytes. Text that is not valid Base64 throws IllegalArgumentException.
   */
  public static byte[] decode(String s) {
    return java.util.Base64.getDecoder().decode(s);
  }
}
