/*
 * Wraps a ComboBox model in a JComboBox built from its items, sending selection changes to the
 * model and mouse clicks to the tool's delegate script.
 */
package com.zenletia.jpeer;

import javax.swing.JComboBox;

public class UIComboBox extends UIComponent {
	ComboBox combo;
	JComboBox jcombo;
	protected int clickCounter = 0;

	public UIComboBox(ComboBox combo) {
		this.combo = combo;
		jcombo = new JComboBox(this.combo.items);
		jcombo.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent e) {
				// Acts on every second item event, since moving from one item to another fires a
				// deselect and then a select; events 1 and 2 give one onChange.
				clickCounter ++;
				if( clickCounter % 2 ==0){
					UIComboBox.this.combo.onChange(UIComboBox.this.combo.openName());
				}
			}
		});

		jcombo.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent e) {
				// A double click calls onDoubleClick and any other click count calls onClick, each
				// only when the tool has a delegate.
				if(e.getClickCount()==2) {
					Tool tool = combo.getTool();
					if(tool.doesDelegateComponentExist()) {
						ScriptHost c = tool.openDelegateComponent();
						c.getScriptDispatch().onDoubleClick(combo.getName());

					}
				}else {
					Tool tool = combo.getTool();
					if(tool.doesDelegateComponentExist()) {
						ScriptHost c = tool.openDelegateComponent();
						c.getScriptDispatch().onClick(combo.getName());

					}
				}
			}
		});
		component = jcombo;
	}

	public String getSelectionText() {
		return (String)jcombo.getSelectedItem();
	}

	public void setSelectionText(String text) {
		jcombo.setSelectedItem(text);
	}

	public void refresh() {

	}
}
