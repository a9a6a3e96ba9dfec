package com.zenletia.code;

import com.zenletia.jpeer.Component;

import org.w3c.dom.Element;

public class PrintCommand extends Command {
  protected String text;
  protected Function function;

  /**
   * The Text attribute takes precedence. A DOM attribute that is absent reads as "".
   */
  public PrintCommand(Element e) {
    text = e.getAttribute("Text");

    // Only with empty text is the first nested Function element used. If there is text, or no
    // Function element, function stays null.
    if ((text == null || text.equals("")) && e.getElementsByTagName("Function").getLength() > 0) {
      function = Function.newInstance((Element) e.getElementsByTagName("Function").item(0));
    }
  }

  /**
   * Prints nothing when the function was missing or its name unknown.
   */
  public void start(Component c) {
    if ((text == null || text.equals("")) && function == null) return;
    System.out.println((text != null && !text.equals("") ? text : function.toString()));
  }
}
