/*
 * Holds the settings of one view: name, label, controller class, column list and a numeric metatag
 * set id, plus a read mode that stays READ_ALL unless set to author.
 */
package com.zenletia.config;

import java.util.List;

public class ViewInfo {
	
	public static final int READ_AUTHOR = 1;
	public static final int READ_ALL = 2;
	
  protected String name, controller, label;
  protected int metatagset;
  protected List columns;
  protected int readMode = READ_ALL;

  public ViewInfo(String name, List columns, String metatagset, String controller) {
    this.name = name;
    this.columns = columns;
    // Throws NumberFormatException unless the id is a plain integer.
    this.metatagset = Integer.parseInt(metatagset);
    this.controller = controller;
  }
  
  /**
   * Only "author" changes the mode; null or any other value leaves the current one, so
   * READ_AUTHOR, once set, stays.
   */
  public void setReadMode(String s) {
  	if (s != null) {
	  	if (s.equals("author")) {
	  		this.readMode = READ_AUTHOR;
	  	}
	  }
  }
  
  public int getReadMode() {
  	return readMode;
  }

  public String getName() {
    return name;
  }

  public List getColumns() {
    return columns;
  }

  public int getMetatagSet() {
    return metatagset;
  }

  public String getController() {
    return controller;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }
}
