/*
 * Sorts articles by validFrom, latest first, then by title in ascending order; equal date and
 * title compare as 0.
 */
package org.ixnorix;

import java.util.Comparator;

public class ArticleComparator implements Comparator
{
  public int compare(Object o1, Object o2)
  {
    Article a = (Article)o1;
    Article b = (Article)o2;
    
    int c = a.getValidFrom().compareTo(b.getValidFrom());
    
    if( c != 0 )
      return -c;
    
    return a.getTitle().compareTo(b.getTitle());
  }
}
