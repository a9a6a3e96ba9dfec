/*
 * Holds static text that is translated through TranslationMemory when set, so getText and
 * getServerCode return the translated form; setText also refreshes a created UI.
 */
package com.zenletia.jpeer;

import com.zenletia.jam.TranslationMemory;

/**
 * A component showing translated static text.
 */

public class Static extends Component implements TextComponent {

  String text;

  /**
   * With this constructor the text stays null until setText is called.
   */
  public Static(String name,Tool t) {
    super(name,t);
  }

  public Static(String name,Tool t,String text) {
    super(name,t);
    this.text = TranslationMemory.translate(text);
  }

  public void setText(String t) {
    text = TranslationMemory.translate(t);
    if (ui!= null) ui.refresh();
  }

  public String getText() {
    return text;
  }

  public int getType() { return STATIC; }

  public void createUIComponent() {
		ui = new UIStatic(this);
  }

  /**
   * Returns the text.
   */

	public String getServerCode() {
		return getText();
	}

}
