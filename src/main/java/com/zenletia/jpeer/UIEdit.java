/*
 * Wraps an Edit in a Swing text component. It uses a JTextField when the Edit is not multiline,
 * and otherwise a JTextArea inside a JScrollPane. Enter in the field, each typed key and every
 * caret move are sent back to the Edit, while refresh copies the Edit's text into the widget.
 */
package com.zenletia.jpeer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.JTextComponent;

public class UIEdit
	extends UIComponent
{
	public Edit edit;
	public JTextComponent jedit;

	public UIEdit()
	{
	}

    public UIEdit(final Edit edit) 
    {
		this.edit = edit;

        if (!edit.isMultiline()) 
		{
			jedit = new JTextField();
			((JTextField)jedit).addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					edit.onEvent(edit.openName(), evt.getActionCommand(), evt.paramString());
				}
			});
			((JTextField)jedit).addKeyListener(new KeyListener() 
			{
				public void keyPressed(KeyEvent e) {
				}

				public void keyReleased(KeyEvent e) {
				}

				public void keyTyped(KeyEvent e) {
					// keyTyped fires once per typed character, not for bare modifier or arrow
					// keys.
					edit.onKeyPressed();
				}
			});
			component = jedit;
        } 
        else 
        {
			JTextArea jtextArea = new JTextArea();
			if (edit.isWrapped()) 
			{
				jtextArea.setLineWrap(true);
				jtextArea.setWrapStyleWord(true);
			}
			jedit = jtextArea;
			// Here component is the scroll pane while jedit is the inner area, so getJComponent
			// returns a different object than component.
			component = new JScrollPane(jedit);
        }
		refresh();

		// Attached after refresh, so the initial fill does not report a caret move to the Edit.
		jedit.addCaretListener(new CaretListener()
		{
			public void caretUpdate(CaretEvent e) 
			{
				edit.updateCaretPosition(e.getDot());
			}
		});
	}

	public void setCaretPosition(int pos) 
	{
		jedit.setCaretPosition(pos);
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
		// Toggles editability only; the widget itself stays enabled.
		jedit.setEditable(enable);
	}

	public boolean isEnabled()
	{
		return jedit.isEditable();
	}

	public JComponent getJComponent()
	{
		return jedit;
	}

	public void setFocus()
	{
		jedit.requestFocus();
	}

	public boolean isVisible()
	{
		return jedit.isVisible();
	}


}
