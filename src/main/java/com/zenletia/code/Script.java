/*
 * Holds the commands a subclass parses into the shared list and runs them in list order against
 * one component; the base constructor ignores its element.
 */
package com.zenletia.code;

import com.zenletia.jpeer.Component;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

public abstract class Script {
  protected List commands = new ArrayList();

  public Script(Element e) {
  }

  public void start(Component comp) {
    Iterator it = commands.iterator();
    while (it.hasNext()) {
      Command c = (Command) it.next();
      c.start(comp);
    }
  }
}
