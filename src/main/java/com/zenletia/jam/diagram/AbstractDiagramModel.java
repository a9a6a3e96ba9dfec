/*
 * Base type for diagram models that draw themselves onto a given Diagram.
 */
package com.zenletia.jam.diagram;

import com.zenletia.jam.Diagram;

public abstract class AbstractDiagramModel {
	public abstract void paint(Diagram diagram);
}
