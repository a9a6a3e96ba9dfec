package cz.zalvobex.projects;

import java.util.Comparator;

import org.ixnorix.CEStringComparator;

public class ProjectParticipantComparator implements java.util.Comparator {

	/**
	 * Used only to compare participant names.
	 */
	CEStringComparator comp = new CEStringComparator(new CEStringComparator(), 1);
	
	public int compare(Object obj, Object obj1) {
		ProjectParticipant p1 = (ProjectParticipant) obj;
		ProjectParticipant p2 = (ProjectParticipant) obj1;
		// A TreeSet using this comparator keeps only one participant per name when the names
		// compare as 0.
		return comp.compare(p1.name, p2.name);
	}

}
