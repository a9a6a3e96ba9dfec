/*
 * Copies the text of one component to another, both found by name in the container of the given
 * component's tool. Both must be TextComponents, or a cast throws ClassCastException.
 */
package com.zenletia.code;

import com.zenletia.jpeer.Component;
import com.zenletia.jpeer.TextComponent;

public class SetComponentValue extends Command {
  protected String source;
  protected String target;

  public SetComponentValue(String source, String target) {
    this.source = source;
    this.target = target;
  }

  public void start(Component c) {
    Component comp = c.getTool().getComponentContainer().openComponentByName(source);
    TextComponent tc = (TextComponent) c.getTool().getComponentContainer().openComponentByName(target);
    tc.setText(((TextComponent) comp).getText());
  }
}
