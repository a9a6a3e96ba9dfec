/*
 * Accepts directories so the user can navigate. A file is accepted only if the text after its last
 * dot exactly equals an extension, with case counted. For example, "a.tar.gz" matches "gz" but not
 * "tar.gz", and names without a dot are rejected.
 */
package de.belvotia.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class FileFilterImpl extends FileFilter {

	String[] extensions;

	public FileFilterImpl(String[] extensions) {
		this.extensions = extensions;
	}

	public boolean accept(File f) {
		if(f.isDirectory())
			return true;
		
		String name = f.getName();
		String ext;
		int i = name.lastIndexOf('.');
		if(i==-1)
			return false;
		
		
		ext = name.substring(i+1);

		for(i = 0; i<extensions.length; i++) {
			if(ext.equals(extensions[i]))
				return true;
		}

		return false;
	}

	public String getDescription() {
		return TranslationMemory.translate("Application specific files");
	}

}
