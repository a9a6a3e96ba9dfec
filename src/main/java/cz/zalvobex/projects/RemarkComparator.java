/*
 * Orders remarks by creation time, newest first, by negating the result; ties return -1, so a
 * TreeSet never drops a remark as a duplicate.
 */
package cz.zalvobex.projects;

import java.util.Comparator;

public class RemarkComparator implements Comparator {

	
	
	public int compare(Object o1, Object o2) {
		Remark p1 = (Remark) o1;
		Remark p2 = (Remark) o2;
		int r = p1.created.compareTo(p2.created);
		return (r == 0) ? -1 : - r; 
	}

}
