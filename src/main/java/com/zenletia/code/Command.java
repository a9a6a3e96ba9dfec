/*
 * Builds commands from XML elements by their Name attribute, to be run later against a Component
 * through start. SetLayout and SetComponentValue take attributes, Print reads the whole element,
 * and any other name prints an error and returns null, which callers must handle.
 */
package com.zenletia.code;

import com.zenletia.jpeer.Component;

import org.w3c.dom.Element;

public abstract class Command {
  public abstract void start(Component c);

  public static Command newInstance(Element e) {
    String name = e.getAttribute("Name");
    if (name.equals("SetLayout")) {
      return new SetLayoutCommand(e.getAttribute("Layout"));
    }
    else if (name.equals("Print")) {
      return new PrintCommand(e);
    }
    else if (name.equals("SetComponentValue")) {
      return new SetComponentValue(e.getAttribute("Source"), e.getAttribute("Target"));
    }
    else {
      System.err.println("Unknown command: " + name);
      return null;
    }
  }
}
