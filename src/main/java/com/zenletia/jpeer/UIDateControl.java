/*
 * Shows a DateControl's text on a button. Pressing the button opens a centred date-choosing
 * window, whose script glue is given the control and the button's current text as the date.
 */
package com.zenletia.jpeer;

import com.zenletia.jam.TranslationMemory;
import com.zenletia.jam.glue.DateControlGlue;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.JButton;

public class UIDateControl extends UIComponent {
	
	public DateControl dateControl;
	public JButton jButton;
	
	public UIDateControl() {}
  
	public UIDateControl(DateControl dateControl) {
		this.dateControl = dateControl;
		this.jButton = new JButton(this.dateControl.getText());
				this.jButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {				 
					GraphicsEnvironment gc = GraphicsEnvironment.getLocalGraphicsEnvironment();
				  // Centres a 380 by 100 window: the left edge is half the screen width minus 190,
				  // so a 1920-wide screen gives 960 - 190 = 770, and the top is half the height
				  // minus 50.
				  Rectangle scrBnd = gc.getDefaultScreenDevice().getDefaultConfiguration().getBounds();
			UIWindow w = new UIWindow("jam.DateControl", TranslationMemory.translate("Choose date"), null, new Transceiver(),
													(int)(scrBnd.getWidth())/2 - 190, (int)(scrBnd.getHeight())/2 - 50, 380,100,0.75);
															
						DateControlGlue dc = (DateControlGlue)w.getTool().openDelegateComponent().getScriptDispatch();
						dc.setParent(UIDateControl.this.dateControl, w);
					dc.setDate(UIDateControl.this.getText());
				}
			});
		component = jButton;
		refresh(); 
	}

	public void refresh() {
	 jButton.setText(dateControl.getText());
	}
		
	/**
	 * Shows the given text without changing the DateControl's own text; refresh() restores the
	 * model's text.
	 */
	public void refresh(String text) {
	 jButton.setText(text);
	}

	public String getText() {
	return jButton.getText();
	}

	public boolean isEnabled() {
	return jButton.isEnabled();
	}
												
	public void setEnabled(boolean enabled) {
		jButton.setEnabled(enabled);
	}
	
	public javax.swing.JComponent getJComponent() {
	return jButton;
}
}
