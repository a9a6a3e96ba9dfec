/*
 * Orders participants by name through a CEStringComparator set up with the NAMES option. When it
 * reports two names equal, a TreeSet keeps only the first participant.
 */
package cz.zalvobex.projects;

import java.util.Comparator;

import org.ixnorix.CEStringComparator;

public class ProjectParticipantComparator implements Comparator {

	CEStringComparator comp = new CEStringComparator(new CEStringComparator(), CEStringComparator.NAMES);
	
	public int compare(Object o1, Object o2) {
		ProjectParticipant p1 = (ProjectParticipant) o1;
		ProjectParticipant p2 = (ProjectParticipant) o2;
		return comp.compare(p1.name, p2.name);
	}

}
