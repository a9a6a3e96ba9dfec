/*
 * Holds diagram objects in a HashSet and paints each onto a diagram, so an object added twice is
 * kept once and the painting order is not fixed.
 */
package com.zenletia.jam.diagram;

import com.zenletia.jam.Diagram;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class BasicDiagramModel extends AbstractDiagramModel {
	protected Set objects = new HashSet();
	
	public void paint(Diagram diagram) {
		Iterator iter = this.objects.iterator();
		while (iter.hasNext()) {
			DiagramObject obj = (DiagramObject)iter.next();
			obj.paint(diagram);
		}
	}
	
	public void add(DiagramObject obj) {
		objects.add(obj);
	}
}
