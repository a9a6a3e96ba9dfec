/*
 * Orders links by title through a CEStringComparator; links with equal titles compare as equal.
 */
package org.ixnorix;

import java.util.Comparator;

public class LinkComparator implements Comparator {
     Comparator ceComparator = new CEStringComparator();

     public int compare(Object o1, Object o2) {
          Link l1 = (Link)o1;
          Link l2 = (Link)o2;
          return this.ceComparator.compare(l1.getTitle(), l2.getTitle());
     }
}
