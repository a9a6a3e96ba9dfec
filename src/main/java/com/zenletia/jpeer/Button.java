/*
 * A clickable component that, on a click, starts its own script (taken from the JamCode given at
 * construction) and then forwards the click to the tool's delegate component's script dispatch.
 * Its UI peer is a UIButton created lazily, and selection, enabling, checked state and grouping
 * are passed through to it. Releasing the Enter key is forwarded to the delegate as onReturn.
 */
package com.zenletia.jpeer;

import com.zenletia.code.JamCode;
import com.zenletia.code.Script;
import com.zenletia.jam.TranslationMemory;

import java.awt.event.KeyEvent;

/**
 *
 * Button class.
 *
 */
public class Button extends Component  {
	/**
	 * Values for function: a plain area button, a checkbox or a radio button.
	 */
	public final static int AREA = 0;
	public final static int CHECKBOX = 1;
	public final static int RADIO = 2;

	String label;
	int function = AREA;
	protected Script script;

	public Button(String name, Tool tool) {
		super(name, tool);
	}

	public Button(String name, Tool tool, String label, int function) {
		this(name, tool, label, function, null);
	}

	public Button(String name, Tool tool, String label, int function, JamCode jamCode) {
		super(name, tool);
		this.function = function;
		this.label = label;
		if(jamCode != null)
			script = jamCode.getScript();
	}

	public void setLabel(String label) {
		// Unlike the constructors, this stores the translated label; the UI is refreshed only if
		// it has already been created.
		this.label = TranslationMemory.translate(label);
		if(ui != null)
			ui.refresh();
	}

	public String getLabel() {
		return label;
	}

	public void doClick() {
		onClick(openName());
	}

	public void onClick(String buttonName) {
		if(script != null)
			script.start(this);
		// Checked after the script is started; the delegate is told of the click even when no
		// script is set.
		if(getTool().doesDelegateComponentExist())
			getTool().openDelegateComponent().getScriptDispatch().onClick(buttonName);
	}

	public int getType() {
		return 2;
	}

	public void createUIComponent() {
		ui = new UIButton(this);
	}

	/**
	 * Renders an HTML submit input whose name is the component name and whose value is the label.
	 */
	public String getServerCode() {
		StringBuffer buf = new StringBuffer();
		buf.append("<input type=\"submit\" name=\"").append(getName());
		buf.append("\" value=\"").append(getLabel()).append("\">");
		return buf.toString();
	}

	public boolean isChecked() {
		// Reads ui directly instead of calling getUIComponent, so the UI must already exist.
		return ((UIButton)ui).isChecked();
	}

	public void setSelected(boolean state) {
		((UIButton)getUIComponent()).setSelected(state);
	}

	public void setEnabled(boolean state) {
		((UIButton)getUIComponent()).setEnabled(state);
	}

	public void onKeyReleasedEvent(String componentName, int keyCode) {
		if(keyCode == KeyEvent.VK_ENTER && getTool().doesDelegateComponentExist())
			getTool().openDelegateComponent().getScriptDispatch().onReturn(componentName);
	}
	
	public void group(Button button) {
		((UIButton)getUIComponent()).group((UIButton)button.getUIComponent());
	}
}
