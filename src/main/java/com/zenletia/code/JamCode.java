/*
 * Chooses a Script for a code element by its Language attribute; only JamScript is built, so for
 * any other language getScript returns null.
 */
package com.zenletia.code;

import org.w3c.dom.Element;

public class JamCode {
  protected Script script;

  public JamCode(Element e) {
    String lang = e.getAttribute("Language");
    if (lang.equals("JamScript")) {
      script = new JamScript(e);
    }
    else {
      System.err.println("Language '" + lang + "' unknown");
    }
  }

  public Script getScript() {
    return script;
  }
}
