/*
 * Holds one configured event: its name, its handler and class names, and a map from result strings
 * to page names. getPage looks a result up in that map and returns null for a result with no
 * redirect.
 */
package com.zenletia.config;

import java.util.HashMap;

public class EventInfo {
  protected String name, handler, clas;
  protected HashMap redirect;

  public EventInfo(String name, String clas, String handler, HashMap redirect) {
    this.name = name;
    this.clas = clas;
    this.handler = handler;
    this.redirect = redirect;
  }

  public String getName() {
    return name;
  }

  public String getClassName() {
    return clas;
  }

  public String getHandler() {
    return handler;
  }

  public String getPage(String result) {
    return (String) redirect.get(result);
  }
}
