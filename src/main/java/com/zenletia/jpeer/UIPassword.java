/*
 * Wraps a Password in a JPasswordField and sends Enter presses to it as events; refresh pushes the
 * Password's text into the field.
 */
package com.zenletia.jpeer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPasswordField;

public class UIPassword
	extends UIComponent
{
	Password edit;
	JPasswordField jedit;

	public UIPassword(final Password edit) 
    {
		this.edit = edit;

        // jedit and component are set only on this single-line branch, and every other method
        // needs jedit.
        if (!edit.isMultiline()) 
		{
			jedit = new JPasswordField();
			jedit.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					edit.onEvent(edit.openName(), evt.getActionCommand(), evt.paramString());
				}
			});
			component = jedit;
        } 
	}

	public void refresh()
	{
		jedit.setText(edit.getText());
	}

	public void refresh(String text)
	{
		jedit.setText(text);
	}

	public String getText()
	{
		return jedit.getText();
	}

	public void setEnabled(boolean enable)
	{
		jedit.setEditable(enable);
	}

}
