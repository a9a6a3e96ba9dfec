package com.zenletia.jam.diagram;

import com.zenletia.jam.Diagram;

/**
 * Straight line from (x1, y1) to (x2, y2).
 */
public class Line extends DiagramObject {
	protected int x1, y1, x2, y2;

	public Line(int x1, int y1, int x2, int y2) {
		super("Line");
		this.x1 = x1; this.y1 = y1; this.x2 = x2; this.y2 = y2;
	}

	public void paint(Diagram diagram) {
		diagram.drawLine(x1, y1, x2, y2);
	}
}
