/*
 * Swing view for a Diagram: a label inside a scroll pane. Each paint stores the Graphics and asks
 * the Diagram to draw itself, and the Diagram then calls drawLine and drawRect. Those methods must
 * run during that paint call, since they draw on the stored Graphics. They also grow the label to
 * the largest coordinates seen so far, so the scroll pane can reach everything drawn. The display
 * methods show an image icon instead.
 */
package com.zenletia.jam;

import com.zenletia.jpeer.UIComponent;

import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

public class UIDiagram extends UIComponent
{
	protected Diagram image;
	protected JLabel jimage;
	protected Graphics graphics;
	protected int width, height;

	public UIDiagram(Diagram img)
	{
		image = img;
		width = height = 0;
		jimage = new JLabel()
		{
			public void paint(Graphics g)
			{
				super.paint(g);
				// Stored before image.paint so that drawing calls made from it use this paint's
				// Graphics.
				graphics = g;
				image.paint();
			}
		};
		JScrollPane scroll = new JScrollPane(jimage);
		component = scroll;
	}

	void drawLine(int x1, int y1, int x2, int y2)
	{
		graphics.drawLine(x1, y1, x2, y2);
		// The size only grows and starts at 0: lines to (50, 20) and then (30, 80) leave the label
		// at 50 by 80.
		if (x1>width)  width  = x1;
		if (x2>width)  width  = x2;
		if (y1>height) height = y1;
		if (y2>height) height = y2;
		jimage.setSize(width, height);
	}

	void drawRect(int x1, int y1, int x2, int y2)
	{
		// Graphics takes width and height; the rectangle runs from corner (x1, y1) to (x2, y2).
		graphics.drawRect(x1, y1, x2 - x1, y2 - y1);
		if (x1>width)  width  = x1;
		if (x2>width)  width  = x2;
		if (y1>height) height = y1;
		if (y2>height) height = y2;
		jimage.setSize(width, height);
	}

	/**
	 * Loads the icon from the named file; the byte-array form decodes image data in memory.
	 */
	public void display(String n) { jimage.setIcon(new ImageIcon(n)); }

	public void display(byte[] array)
	{
		jimage.setIcon(new ImageIcon(array));
	}

	public void reset() { jimage.setIcon(null); }
}
