/*
 * Keeps components in a Hashtable keyed by name, so adding a second component with the same name
 * replaces the first.
 */
package com.zenletia.jpeer;

import java.util.Hashtable;

/**
 *
 * Component container.
 *
 */
public class ComponentContainer {
	Hashtable comps = new Hashtable();
	
	/**
	 * Throws ClassCastException if the named component is not a TextComponent; a missing name
	 * gives null.
	 */
	public TextComponent openTextComponentByName(String name)  {
		return (TextComponent)openComponentByName(name);
	}
	
	public Component openComponentByName(String name) {
		return (Component)comps.get(name);
	}
	
	public void add(Component comp) {
		comps.put(comp.openName(), comp);
	}
	
	public ComponentEnum openComponentEnum() {
		return new ComponentEnum(comps);
	}
}
