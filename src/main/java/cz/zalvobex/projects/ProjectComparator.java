package cz.zalvobex.projects;

import java.util.Comparator;

public class ProjectComparator implements java.util.Comparator {

	/**
	 * Orders projects by name using String.compareTo, which is case-sensitive.
	 */
	public int compare(Object obj, Object obj1) {
		Project p1 = (Project) obj;
		Project p2 = (Project) obj1;
		return p1.name.compareTo(p2.name);
	}

}
