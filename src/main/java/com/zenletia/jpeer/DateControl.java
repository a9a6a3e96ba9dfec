/*
 * Date field component that stores a Datum and mirrors it to its UI. setText parses the text into
 * a new Datum, refreshes the UI if one exists and then tells the tool's script delegate, if any,
 * that this named component changed; getText reads the UI's text first and falls back to the
 * stored Datum.
 */
package com.zenletia.jpeer;

import org.ixnorix.Datum;

public class DateControl extends Component implements TextComponent {
    protected Datum date = new Datum();

    public DateControl(String name, Tool tool) {
        super(name, tool);
    }

    public void setText(String newText) {
        // Null or empty text becomes a new Datum's string before parsing.
        if (newText == null || newText.equals("") )
            newText = (new Datum()).toString();

        date = new Datum(newText);

        if (ui != null)
            ui.refresh(newText);

        if (getTool().doesDelegateComponentExist())
            getTool().openDelegateComponent().getScriptDispatch().onChange(getName());
    }

    public String getText() {
        if (ui != null)
            return ((UIDateControl)ui).getText();

        return date.toString();
    }

    public void onEvent(String type, String name, String parent) {}
    public int getType() { return DATECONTROL; }
    public void createUIComponent() { ui = new UIDateControl(this); }

    public void setEnabled(boolean enabled) {
        ((UIDateControl)getUIComponent()).setEnabled(enabled);
    }

    public boolean isEnabled() {
        return ((UIDateControl)getUIComponent()).isEnabled();
    }
}
