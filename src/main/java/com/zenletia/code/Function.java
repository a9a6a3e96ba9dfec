/*
 * Maps a Function element's Name to an instance; only "Version" is known, and any other name
 * prints an error and gives null.
 */
package com.zenletia.code;

import org.w3c.dom.Element;

public abstract class Function {
  public static Function newInstance(Element e) {
    String name = e.getAttribute("Name");
    if (name.equals("Version")) {
      return new VersionFunction();
    }
    System.err.println("Unknown function: " + name);
    return null;
  }
}
