/*
 * Static flag switched by turnDebuggingOn and turnDebuggingOff; assert_ prints its message to
 * standard output only while the flag is set.
 */
package com.zenletia.jpeer;

/**
 * Debugging helpers for scripts.
 */

public abstract class ScriptDebugFunctions {

  static boolean debuggingOn = false;

  public static void turnDebuggingOn() {
    debuggingOn = true;
  }

  public static void turnDebuggingOff() {
    debuggingOn = false;
  }

  public static void assert_(String message) {
    if (debuggingOn)
      System.out.println("Assert message: " + message);
  }

}
