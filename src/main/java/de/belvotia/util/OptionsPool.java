/*
 * Keeps string options by name. Setting a name again replaces its value, unknown names give null,
 * and subclasses define saving.
 */
package de.belvotia.util;

import java.io.File;
import java.util.HashMap;

public abstract class OptionsPool {

	protected HashMap options = new HashMap();
	
	public void setOption(String name, String value) {
		options.put(name, value);
	}

	public String getOption(String name) {
		return (String)options.get(name);
	}
	
	public abstract void save();
	public abstract void save(File f);
}
