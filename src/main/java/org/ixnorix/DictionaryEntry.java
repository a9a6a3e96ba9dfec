/*
 * Holds a source and target phrase pair together with the record id it was read or stored under.
 */
package org.ixnorix;

public class DictionaryEntry {
     String sourcePhrase;
     String targetPhrase;
     Double id;

     public DictionaryEntry(String sourcePhrase, String targetPhrase, Double id) {
          this.sourcePhrase = sourcePhrase;
          this.targetPhrase = targetPhrase;
          this.id = id;
     }

     public String getSourcePhrase() {
          return this.sourcePhrase;
     }

     public String getTargetPhrase() {
          return this.targetPhrase;
     }

     /**
      * Changing a phrase changes the entry's sort key, so inside a Dictionary the change must go
      * through modify, which reorders the sets.
      */
     public void setSourcePhrase(String s) {
          this.sourcePhrase = s;
     }

     public void setTargetPhrase(String s) {
          this.targetPhrase = s;
     }

     public Double getID() {
          return this.id;
     }
}
