/*
 * Sorts contacts by category and then by title, both in case-sensitive string order; equal pairs
 * give 0.
 */
package org.ixnorix;

import java.util.Comparator;

public class ContactComparator implements Comparator
{
  public int compare(Object o1, Object o2)
  {
    Contact a = (Contact)o1;
    Contact b = (Contact)o2;
    
    int c = a.getCategory().compareTo(b.getCategory());
    
    if( c == 0 )
      c = a.getTitle().compareTo(b.getTitle());
    
    return c;
  }
}
