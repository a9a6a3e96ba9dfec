/*
 * Handles clicks in an about window: CloseButton hides the tool's window, and any other component
 * name is ignored.
 */
package com.zenletia.jam.glue;

import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.Transceiver;

public class AboutGlue extends Dispatch {
	protected Transceiver transceiver;
	
	public void onClick(String compName) {
			if (compName.equals("CloseButton")) {
				getTool().getUITool().getWindow().setVisible(false);
			}
	}
}
