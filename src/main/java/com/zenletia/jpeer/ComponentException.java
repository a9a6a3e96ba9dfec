/*
 * Checked exception that records the component it was raised for.
 */
package com.zenletia.jpeer;

/**
 *
 * Component exception.
 *
 */
class ComponentException extends Exception {
	private final Component component;
	ComponentException(Component component) {
		this.component = component;
	}
}
