/*
 * Returns a fixed version banner as its string form, which PrintCommand prints.
 */
package com.zenletia.code;

public class VersionFunction extends Function {
  public String toString() {
    return "JAM alpha 0.17d, build 2003/11/12, (C) 2001-2003 Example Vendor; info@vendor.example\n";
  }
}
