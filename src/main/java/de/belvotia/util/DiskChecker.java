/*
 * Reads every file under a directory tree to its end and prints each file's name. Subdirectories
 * are collected first and checked only after all files of the current directory. An IOException
 * from any file ends the whole walk. main starts at the file-system root.
 */
package de.belvotia.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DiskChecker {

	protected String dir;
	
	public DiskChecker(String dir) {
		this.dir = dir;
	}

	public void check() throws IOException {
		File file;
		String[] list = new File(dir).list();
		Set set = new HashSet();
		InputStream in;
		int i;
		
		// A folder that cannot be listed is skipped.
		if(list == null) {
			return;
		}
		for(i = 0; i<list.length; i++) {
			file = new File(dir, list[i]);
			if(file.isDirectory()) {
				// A HashSet gives no order, so the order in which subdirectories are visited is
				// unspecified.
				set.add(new DiskChecker(file.getPath()));
			} else {
				in = new DataInputStream(new FileInputStream(file));
				// Bytes are read and discarded one at a time, so a file counts as checked only if
				// its end is reached without an error.
				while(in.read()!=-1) {
					
				}
				in.close();
				System.out.println("Checked: " + list[i]);
			}
		}

		for(Iterator it = set.iterator(); it.hasNext(); ) {
			((DiskChecker)it.next()).check();
		}
	}

	public static void main(String[] args) throws IOException {
		DiskChecker dc = new DiskChecker("/");

		dc.check();
	}
}
