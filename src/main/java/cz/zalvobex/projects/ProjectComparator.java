/*
 * Orders projects by name with String.compareTo, which is case-sensitive and compares character
 * codes.
 */
package cz.zalvobex.projects;

import java.util.Comparator;

public class ProjectComparator implements Comparator {

	public int compare(Object o1, Object o2) {
		Project p1 = (Project) o1;
		Project p2 = (Project) o2;
		return p1.name.compareTo(p2.name);
	}

}
