/*
 * Holds a time value as text, shows it through a UI time control once one is created, and reports
 * changes to the tool's script.
 */
package com.zenletia.jpeer;

import org.ixnorix.Time;

public class TimeControl extends Component implements TextComponent {

  protected Time time;

  /*
  *  @param name - string which specifies identification
  *  @param tool - parent tool of the time control
  */ 
  public TimeControl(String name, Tool tool) {
    super(name, tool);
    time = new Time();
  }

  /**
   * A null or empty string means the current time. The value is stored, pushed to the UI if one
   * exists, and reported to the script as a change of this control.
   */
  public void setText(String s) {
    if ((s == null) || s.equals("")) {
      s = (new Time()).toString();
    }
    time = new Time(s);
    if (ui != null) {
      ((UITimeControl) ui).refresh(s);
    }
    if (getTool().doesDelegateComponentExist()) {
      getTool().openDelegateComponent().getScriptDispatch().onChange(getName());
    }
  }

  public String getText() {
    if (ui != null) {
      return ((UITimeControl) ui).getText();
    } else {
      return time.toString();
    }
  }

  public int getType() {
    return TIMECONTROL;
  }

  public void onEvent(String eventID, String controlName, String value) {
  }

  public void createUIComponent() {
    ui = new UITimeControl(this);
  }

  /**
   * setEnabled and isEnabled need the UI control to have been created.
   */
  public void setEnabled(boolean value) {
    ((UITimeControl)getUIComponent()).setEnabled(value);
  }
	
  public boolean isEnabled() {
    return ((UITimeControl)getUIComponent()).isEnabled();
  }

}
