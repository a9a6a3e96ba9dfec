/*
 * Sorts answers by creation date, newest first; equal dates return -1, never 0, so a sorted set
 * keeps both.
 */
package org.ixnorix;

import java.util.Comparator;

public class AnswerComparator implements Comparator
{
  public int compare(Object o1, Object o2)
  {
    Answer a = (Answer)o1;
    Answer b = (Answer)o2;
    
    int c = a.getCreated().compareTo(b.getCreated());
    
    if( c == 0 )
      return -1;
    else
      return -c;
  }
}
