package com.zenletia.jpeer;

/*
*	The TextComponent interface implemented by all Jpeer
*	components which provide a getText method to obtain their content
*  
*/
public interface TextComponent {

  String getText();

  /**
   * TimeControl treats null or empty text as the current time.
   */
  void setText(String s);

}
