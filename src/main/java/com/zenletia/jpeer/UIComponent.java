/*
 * Base for Swing wrappers: holds the AWT component, with empty refresh hooks and a null JComponent
 * for subclasses.
 */
package com.zenletia.jpeer;

public class UIComponent {
	
	public java.awt.Component getComponent() {
		return component;
	}
	public java.awt.Component component;
	
	public void refresh() {}
	public void refresh(String text) {}
	public void refresh(int tabNum) {}
	
	public javax.swing.JComponent getJComponent() {return null;}
	public void setVisible (boolean visible) {
		component.setVisible(visible);
	}
}
