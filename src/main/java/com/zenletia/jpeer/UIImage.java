/*
 * Shows an image as a label icon inside a scroll pane, loaded from a file path or raw bytes; reset
 * removes it.
 */
package com.zenletia.jpeer;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

public class UIImage
	extends UIComponent
{
	Image image;
	JLabel jimage;

	public UIImage(Image image)
	{
		this.image = image;

		jimage = new JLabel();
		JScrollPane jscroll = new JScrollPane(jimage);

		component = jscroll;
	}

	public void display(String file)
	{
		jimage.setIcon(new ImageIcon(file));
	}

	public void display(byte[] bytes) 
	{
		jimage.setIcon(new ImageIcon(bytes));
	}

	public void reset()
	{
		// A null icon leaves the label empty.
		jimage.setIcon(null);
	}
}
