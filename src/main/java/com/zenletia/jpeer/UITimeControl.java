/*
 * Swing peer for a TimeControl that shows the control's text on a button. A click opens a small
 * centred window hosting a jam.TimeControl tool, and that tool's glue gets this control, the
 * window and the button's current text. refresh copies text back onto the button.
 */
package com.zenletia.jpeer;

import com.zenletia.jam.TranslationMemory;
import com.zenletia.jam.glue.TimeControlGlue;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;

public class UITimeControl extends UIComponent
{
	public TimeControl timeControl;
	public JButton jButton;
	
	/**
	 * Leaves timeControl and jButton null, so both must be set before any other method is used.
	 */
	public UITimeControl()
	{
	}
	
	public UITimeControl(TimeControl component)
	{
		this.timeControl = component;
		// Captured by the listener so it reads the button's text at click time, not at
		// construction.
		final UITimeControl uit = this;
		this.jButton = new JButton(timeControl.getText());
		jButton.addActionListener(
			new ActionListener()
			{
				public void actionPerformed (ActionEvent e)
				{
					Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().
							getDefaultScreenDevice().getDefaultConfiguration().getBounds();	
					// A 380 by 100 window centred on the default screen; on a 1920 by 1080 screen
					// it is placed at (960 - 190, 540 - 50) = (770, 490).
					UIWindow window = new UIWindow("jam.TimeControl", TranslationMemory.translate("Choose time"),
							null, new Transceiver(),
							(int)bounds.getWidth()/2 - 190,	(int)bounds.getHeight()/2 - 50, 380, 100,
							0.75);
					TimeControlGlue glue = 
						(TimeControlGlue)window.getTool().openDelegateComponent().getScriptDispatch();
					glue.setParent(timeControl, window);
					glue.setTime(uit.getText());
				}
			}
		);

		// The button becomes the inherited component, then its text is synced with the control.
		this.component = jButton;
		refresh();
	}
	
	public void refresh()
	{
		jButton.setText(timeControl.getText());
	}
	
	/**
	 * Sets the button text directly without reading the control.
	 */
	public void refresh(String initText)
	{
		jButton.setText(initText);
	}

	public String getText()
	{
		return jButton.getText();
	}

	public boolean isEnabled()
	{
		return jButton.isEnabled();
	}

	public void setEnabled(boolean enabled)
	{
		jButton.setEnabled(enabled);
		
	}

	public JComponent getJComponent() 
	{
		return jButton;
	}}
