/*
 * Shows a ProgressBar's position in a JProgressBar ranged from its min to max; refresh copies the
 * position in and getPosition reads it back.
 */
package com.zenletia.jpeer;

import javax.swing.JComponent;
import javax.swing.JProgressBar;

public class UIProgressBar
	extends UIComponent
{
	public ProgressBar bar;
	public JProgressBar jBar;

	public UIProgressBar()
	{
	}

    public UIProgressBar(ProgressBar b)
	{
		bar = b;

		jBar = new JProgressBar(b.min, b.max);
		component = jBar;
	}

	public void refresh()
	{
		// Values outside min..max are clamped by the bar's model.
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
