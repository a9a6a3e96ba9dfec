package de.belvotia.util;

import java.util.Hashtable;

/** This class is a container for graphical components in a dialog.
@see de.belvotia.util.Component
@see de.belvotia.util.ComponentEnum */

public class ComponentContainer {

	Hashtable comps = new Hashtable();

	public Component openComponentByName(String name) {
		return (Component)comps.get(name);
	}

	public void addComponent(Component c) {
		add(c);
	}
	
	/**
	 * Keyed by openName(), so a component with an existing name replaces the earlier one.
	 */
	public void add(Component c) {
		comps.put(c.openName(), c);
	}

	public ComponentEnum openComponentEnum() {
		return new ComponentEnum(comps);
	}
}
