/*
 * Orders dictionary entries by either their source phrase or their target phrase, chosen once in
 * the constructor. The string comparison itself is left to a CEStringComparator.
 */
package org.ixnorix;

import java.util.Comparator;

public class DictionaryComparator implements Comparator {
     boolean compareSource;
     Comparator ceComparator;

     public DictionaryComparator(boolean compareSource) {
          this.compareSource = compareSource;
          this.ceComparator = new CEStringComparator();
     }

     /**
      * Both arguments must be DictionaryEntry objects.
      */
     public int compare(Object o1, Object o2) {
          DictionaryEntry e1 = (DictionaryEntry)o1;
          DictionaryEntry e2 = (DictionaryEntry)o2;
          String s1;
          String s2;
          if (this.compareSource) {
               s1 = e1.getSourcePhrase();
               s2 = e2.getSourcePhrase();
          } else {
               s1 = e1.getTargetPhrase();
               s2 = e2.getTargetPhrase();
          }

          return this.ceComparator.compare(s1, s2);
     }
}
