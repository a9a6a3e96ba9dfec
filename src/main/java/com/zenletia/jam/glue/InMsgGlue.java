/*
 * Shows a received instant message in a centered window and offers a reply. show builds the
 * window, reaches this glue through the window's tool and passes the message to setData, which
 * needs the edit fields that onSetUIProperties looked up. Reply hides the window, brings the start
 * telespace forward on its "Start tool" tab and hands the sender, the sender's ID and the text to
 * StartTool.initReply.
 */
package com.zenletia.jam.glue;

import com.zenletia.jam.TranslationMemory;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.Edit;
import com.zenletia.jpeer.Telespace;
import com.zenletia.jpeer.Tool;
import com.zenletia.jpeer.Transceiver;
import com.zenletia.jpeer.UITelespace;
import com.zenletia.jpeer.UIWindow;
import com.zenletia.jpeer.Window;
import com.zenletia.jpeer.glue.StartTool;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

/**
 *  This is an indicator of an incoming message.
 */

public class InMsgGlue extends Dispatch {
	
	protected Edit senderEdit;
	protected Edit bodyEdit;
	
	protected Window window;
	protected Telespace startSpace;
	
	protected String sender;
	protected String text;
	protected Double senderId;
	
	public void onSetUIProperties() {
		
		super.onSetUIProperties();
		
		senderEdit = (Edit) getTool().getComponentContainer().openComponentByName("SenderEdit");
		bodyEdit = (Edit) getTool().getComponentContainer().openComponentByName("BodyEdit");
		
		// Both fields are disabled, so the message can be shown but not edited.
		senderEdit.setEnabled(false);
		bodyEdit.setEnabled(false);
	}
	
	/**
	 *  Sets message informations.
	 */
	 
	public void setData(String sender, Double senderId, String text, 
		Window window, Telespace startSpace) {
			
		senderEdit.setText(this.sender = sender);
		bodyEdit.setText(this.text = text);	
		this.senderId = senderId;
		this.window = window;
		this.startSpace = startSpace;
	}
	
	/**
	 *  Handles the Close and Reply buttons.
	 */
	
	public void onClick(String componentName) {
		
		if (componentName.equals("CloseButton"))		
			window.setVisible(false);
		else if (componentName.equals("ReplyButton")) {
				
			window.setVisible(false);
			startSpace.show();
			
			UITelespace ui = startSpace.getUITelespace();
			// The tab is found by its translated title, so it matches the label shown in the
			// current language.
			ui.tabbed.setSelectedIndex(ui.tabbed.indexOfTab(
				TranslationMemory.translate("Start tool")));
			
			// Opens the start tool, switches it to MessageLayout and passes it the original
			// message to answer.
			Tool tool = startSpace.getToolContainer().openTool("jpeer.StartTool");
			tool.setLayout("MessageLayout");
			StartTool glue = (StartTool) tool.openDelegateComponent().getScriptDispatch();
			glue.initReply(sender, senderId, text);
		}
	}
	
	/**
	 *  Opens the message window centered on the screen.
	 */
	
	public static UIWindow show(String sender, Double senderId, String text, Telespace start) {
		
		Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().
			getDefaultScreenDevice().getDefaultConfiguration().getBounds();
			
		// The window is 600 by 400, offset by half its size from the screen's center: on a 1920 by
		// 1080 screen x is 960 - 300 = 660 and y is 540 - 200 = 340.
		UIWindow window = new UIWindow("jam.InInMsg",
			TranslationMemory.translate("Instant message"), null, new Transceiver(), 
				(int) bounds.getWidth() / 2 - 300, (int) bounds.getHeight() / 2 - 200, 600, 400);
				
		InMsgGlue glue = (InMsgGlue) window.getTool().openDelegateComponent().getScriptDispatch();
		glue.setData(sender, senderId, text, window, start);
		
		return window;
	}
}
