/*
 * Text component whose content lives entirely in a UIRichEditV2 peer: createUIComponent builds the
 * peer, getText and setText forward to it, and getType reports RICHTEXT_V2. The peer must exist
 * before text is read or written.
 */
package com.zenletia.jamx;

import com.zenletia.jpeer.Component;
import com.zenletia.jpeer.TextComponent;
import com.zenletia.jpeer.Tool;

public class RichEditV2 extends Component implements TextComponent {

	public RichEditV2(String name, Tool tool) {
		super(name, tool);
	}

	public void createUIComponent() {
		ui = new UIRichEditV2(this);
	}

	/**
	 *
	 * @return String
	 * @see com.zenletia.jpeer.TextComponent#getText()
	 */
	public String getText() {
		return ((UIRichEditV2) getUIComponent()).getText();
	}

	/**
	 *
	 * @param text String
	 * @see com.zenletia.jpeer.TextComponent#setText(String)
	 */
	public void setText(String text) {
		((UIRichEditV2) getUIComponent()).setText(text);
	}

	public int getType() {
		return RICHTEXT_V2;
	}

}
