/*
 * Mouse listener for the UIRichEdit text pane that asks the tool's delegate scripts to show a
 * popup, passing the edit's name, the edit itself and the click coordinates. A popup trigger on
 * release and a click with Ctrl held both do this, and only when a delegate component exists.
 */
package com.zenletia.jamx;

import com.zenletia.jpeer.Tool;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class UIRichEditMouseListener extends MouseAdapter {

	private final UIRichEdit owner;

	/**
	 * Constructor for UIRichEditMouseListener.
	 */
	UIRichEditMouseListener(UIRichEdit owner) {
		super();
		this.owner = owner;
	}

	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger()) {
			Tool tool = owner.edit.getTool();
			if (tool.doesDelegateComponentExist()) {
				tool.openDelegateComponent().getScriptDispatch()
						.onPopupClick(owner.edit.getName(), owner.edit, e.getX(),
								e.getY());
			}
		}
	}

	public void mouseClicked(MouseEvent e) {
		if (e.isControlDown()) {
			Tool tool = owner.edit.getTool();
			if (tool.doesDelegateComponentExist()) {
				tool.openDelegateComponent().getScriptDispatch()
						.onPopupClick(owner.edit.getName(), owner.edit, e.getX(),
								e.getY());
			}
		}
	}

}
