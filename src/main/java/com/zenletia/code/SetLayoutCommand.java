/*
 * Holds a layout name and, when started, passes it to setLayout on the component's tool.
 */
package com.zenletia.code;

import com.zenletia.jpeer.Component;

public class SetLayoutCommand extends Command {
  protected String text;

  public SetLayoutCommand(String text) {
    this.text = text;
  }

  public void start(Component c) {
    c.getTool().setLayout(text);
  }
}
