/*
 * Base for named diagram elements: subclasses supply paint, and the name is set once in the
 * constructor.
 */
package com.zenletia.jam.diagram;

import com.zenletia.jam.Diagram;

public abstract class DiagramObject {
	protected String name;
	
	public DiagramObject(String name) {
		this.name = name;
	}
	
	public abstract void paint(Diagram diagram);
	
	public String getName() {
		return this.name;
	}
}
