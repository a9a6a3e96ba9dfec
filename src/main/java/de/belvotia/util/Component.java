package de.belvotia.util;

/**
A graphical component within a dialog with a name and a reference.
@see ComponentContainer
@see ComponentEnum
*/

public class Component {

	/**
	 * posx, posy and hspan place the component in a table layout. They are set only from inside
	 * the package, and the span defaults to one cell.
	 */
	protected String name;
	protected java.awt.Component uiComponent;
	protected int posx;
	int posy;
	int hspan = 1;
	
	public Component(String name, java.awt.Component ui) {
		this.name = name;
		this.uiComponent = ui;
	}

	public String openName() {
		return name;
	}

	public java.awt.Component getUIComponent() {
		return uiComponent;
	}
	
	void setTablePosition(int x, int y) {
		posx = x;
		posy = y;
	}

	void setCellHSpan(int span) {
		hspan = span;
	}

	int getTableXPosition() {
		return posx;
	}

	int getTableYPosition() {
		return posy;
	}

	int getCellHSpan() {
		return hspan;
	}
}
