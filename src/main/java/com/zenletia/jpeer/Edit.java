package com.zenletia.jpeer;

/**
 * A Component holding text entered by the user, on one line or several.
 * 
 * @see              Component
 *
 */
public class Edit extends Component implements TextComponent {
	protected String text = "";

	boolean multiline = false;

	boolean wrap = false;

	/** 1 plain text, 2 xml, 3 strict xml, 4 rich text */
	int contentType = 1;

	int caretPosition = 0;

	public Edit(String n, Tool t, boolean multi, boolean wrapText, int type) {
		super(n, t);
		multiline = multi;
		wrap = wrapText;
		contentType = type;
	}

	public boolean isMultiline() {
		return multiline;
	}

	public boolean isWrapped() {
		return wrap;
	}

	public void setText(String s) {
		text = s;
		if (ui != null) {
			ui.refresh(text);
		}
	}

	public String getText() {
		if (ui != null) {
			return ((UIEdit) ui).getText();
		}
		return text;
	}

	/** The text as a number; NumberFormatException where it is none. */
	public double getTextAsDouble() {
		return Double.parseDouble(getText().trim());
	}

	public int getType() {
		return EDIT;
	}

	public void createUIComponent() { ui = new UIEdit(this); }

	public void setEnabled(boolean enabled) {
		((UIEdit) getUIComponent()).setEnabled(enabled);
	}

	public void setFocus() {
		((UIEdit) getUIComponent()).setFocus();
	}

	public void setCaretPosition(int pos) {
		((UIEdit) getUIComponent()).setCaretPosition(pos);
	}

	/** Called by the UI when the caret moves. */
	public void updateCaretPosition(int pos) {
		caretPosition = pos;
	}

	public void onEvent(String id, String value, String reason) {
		if (getTool().doesDelegateComponentExist()) {
			getTool().openDelegateComponent().getScriptDispatch().onReturn(id);
		}
	}

	public void onKeyPressed() {
		if (getTool().doesDelegateComponentExist()) {
			getTool().openDelegateComponent().getScriptDispatch().onKeyPressed(getName());
		}
	}
}
