/*
 * Wraps a Slider in a JSlider over its min..max range, reports each change to the Slider, and lets
 * refresh set the value from it.
 */
package com.zenletia.jpeer;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class UISlider
	extends UIComponent
{
	public Slider bar;
	public JSlider jBar;

	public UISlider()
	{
	}

    public UISlider(Slider slider)
	{
		bar = slider;

		jBar = new JSlider(slider.min, slider.max);
		component = jBar;

		// Fires for value changes from refresh as well as from dragging, each time the value
		// actually changes.
		jBar.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent changeEvent)
			{
				bar.onChange(bar.openName());
			}
		});
	}

	public void refresh()
	{
		jBar.setValue(bar.getPosition());
	}

	public void refresh(int position)
	{
		jBar.setValue(position);
	}

	public int getPosition() 
	{
		return jBar.getValue();
	}

	public JComponent getJComponent()
	{
		return jBar;
	}

}
