/*
 * Registry of a space's tools keyed by alias, with lookup by alias or by display name.
 */
package com.zenletia.jpeer;

import java.util.Hashtable;

/**
 * The <CODE>ToolContainer</CODE> class - Jpeer ToolContainer class, which contains
 * all the Tool for the each Telespace
 */
public class ToolContainer {
	
	Hashtable tools = new Hashtable();
	
	public ToolContainer() {
	}

	public Tool openTool(String name) {
		return (Tool)tools.get(name);
	}

	public void remove(String name) {
		tools.remove(name);
	}

	public boolean doesToolExist(String name) {
		return tools.containsKey(name);
	}

	/**
	 * A tool whose alias is already present replaces the earlier one.
	 */
	public void addTool(Tool tool) {
		tools.put(tool.getName(), tool);	
	}
        
    /**
     * Registers the template's tool under the template's alias, which can differ from the tool's
     * own.
     */
    public void addFromTemplate(Template template) {
		tools.put(template.openName(), template.openTool());
    }

	public ToolEnum openToolEnum() {
		return new ToolEnum(tools);
	}

	/**
	 * Linear search in the table's enumeration order; the first match wins, and null means none
	 * matched.
	 */
	public Tool openToolByDisplayName(String name) {
		ToolEnum toolEnum = openToolEnum();
		while (toolEnum.hasMore()) {
			Tool tool = toolEnum.openNext();
			if (tool.getDisplayName().equals(name)) {
				return tool;
			}
		}
		return null;
	}
	
}
