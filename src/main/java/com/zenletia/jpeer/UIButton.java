/*
 * Wraps a Button model in one Swing control chosen by its function code: 0 gives a push button, 1
 * a check box and 2 a radio button. Clicks go to the model's onClick. On check boxes and radio
 * buttons, key releases go to onKeyReleasedEvent, and item events keep the checked flag in step
 * with the selection. refresh re-translates the label, and group joins controls into one
 * ButtonGroup so only one stays selected.
 */
package com.zenletia.jpeer;

import com.zenletia.jam.TranslationMemory;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;

public class UIButton extends UIComponent {
	Button button;
	JButton jbutton;
	JCheckBox jcheckbox;
		JRadioButton jradio;
			/**
			 * Mirrors the selected state of the check box or radio button; it is set by item
			 * events and by setSelected.
			 */
			protected boolean checked = false;
				protected ButtonGroup group;

/**
 * Codes other than 0, 1 and 2 create no control and leave component unset.
 */
public UIButton(final Button button) {
	this.button = button;
	if( this.button.function == 0) { 
		jbutton = new JButton(TranslationMemory.translate(button.getLabel()));
		jbutton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
			UIButton.this.button.onClick(UIButton.this.button.openName());
		}
	});
		component = jbutton;
	}
	 
	if( this.button.function == 1) {
		jcheckbox = new JCheckBox(TranslationMemory.translate(button.getLabel()));
		 jcheckbox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
			 UIButton.this.button.onClick(UIButton.this.button.openName());
		 }
	  });
	   
	   jcheckbox.addItemListener(new java.awt.event.ItemListener() {
			  public void itemStateChanged(java.awt.event.ItemEvent ev) {
			if(ev.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
				 UIButton.this.checked = true;
				}
				if(ev.getStateChange() == java.awt.event.ItemEvent.DESELECTED) {
					UIButton.this.checked = false;
				}
		}
	});
	   jcheckbox.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyReleased(java.awt.event.KeyEvent e) {
			UIButton.this.button.onKeyReleasedEvent(UIButton.this.button.openName(), e.getKeyCode());
		}
	});   	
	   component = jcheckbox;
	}
	if( this.button.function == 2) {
		jradio = new JRadioButton(TranslationMemory.translate(button.getLabel()));
		 jradio.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
			 UIButton.this.button.onClick(UIButton.this.button.openName());
		}
	});
		 jradio.addItemListener(new java.awt.event.ItemListener() {
			public void itemStateChanged(java.awt.event.ItemEvent e) {
				if(e.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
				UIButton.this.checked = true; 
			}
				if(e.getStateChange() == java.awt.event.ItemEvent.DESELECTED) {
				 UIButton.this.checked = false;
				}
		}
	});
		 jradio.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyReleased(java.awt.event.KeyEvent e) {
			UIButton.this.button.onKeyReleasedEvent(UIButton.this.button.openName(), e.getKeyCode());
		}
	});
		 component = jradio;
	}
}

	/**
	 * Re-reads and translates the label for whichever control exists, so a changed label or
	 * translation shows up.
	 */
	public void refresh() {
	if(jbutton != null) {
		jbutton.setLabel(TranslationMemory.translate(button.getLabel()));
	}
			
	if(jcheckbox != null) {
		jcheckbox.setLabel(TranslationMemory.translate(button.getLabel()));
	}
			
			if(jradio != null){
			jradio.setLabel(TranslationMemory.translate(button.getLabel()));
		}
	}
	

	public void setEnabled(boolean enable) {
	component.setEnabled(enable);
	}
			
public boolean isChecked()
	{
	return checked;
	}
			
/**
 * Sets the flag and the control together; with no check box it acts on the radio button.
 */
public void setSelected(boolean state) {
	if(jcheckbox != null) {
		jcheckbox.setSelected(checked = state);
	}
	else {
	jradio.setSelected(checked = state);
 }}
							
/**
 * The first call creates the group and adds this control; each call then adds b's check box, or
 * its radio button when b has none.
 */
public void group(UIButton b) {
	if(group == null) {
	group = new ButtonGroup();
		if(jcheckbox != null) {
				group.add(jcheckbox);
			}
				group.add(jradio);
	}
		
	if(b.jcheckbox != null) {
	 group.add(b.jcheckbox);
	}
	else{
	group.add(b.jradio);
	}
		
		}
}
