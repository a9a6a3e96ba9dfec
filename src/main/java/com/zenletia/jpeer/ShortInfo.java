package com.zenletia.jpeer;

/**
 * Some simple class containing two variables (title & text) thhat needs to be
 * easily accessable from scripts.
 * This data class has no functionality.
 *
 * */

public class ShortInfo {

  /**
   * Public mutable fields are read and written directly by scripts; nothing checks them for null.
   */
  public String title;
  public String text;
  public ShortInfo(String title, String text) {
    this.title = title;
    this.text = text;
   }
}
