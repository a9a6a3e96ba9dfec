package com.zenletia.jam.diagram;

import com.zenletia.jam.Diagram;

/**
 * Rectangle outline with corners (x1, y1) and (x2, y2).
 */
public class Rectangle extends DiagramObject {
	protected int x1, y1, x2, y2;

	public Rectangle(int x1, int y1, int x2, int y2) {
		super("Rectangle");
		this.x1 = x1; this.y1 = y1; this.x2 = x2; this.y2 = y2;
	}

	public void paint(Diagram diagram) {
		diagram.drawRect(x1, y1, x2, y2);
	}
}
