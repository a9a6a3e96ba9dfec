/*
 * Ties a tool to an alias and a display name; ToolContainer registers the tool under the alias
 * that openName returns.
 */
package com.zenletia.jpeer;

/**
 * The <CODE>Template</CODE> class - Jpeer Template class
 */
public class Template {
	
	String name;
	Tool tool;
	protected String alias;
	
	public Template(String displayName, String name, Tool tool) {
		this.alias = name;
		this.name = displayName;
		this.tool = tool;
	}

	public String openName() {
		return alias;
	}

	public Tool openTool() {
		return tool;
	}
	
}
