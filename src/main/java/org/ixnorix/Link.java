package org.ixnorix;

/**
 * A titled web link with a category and a description. id stays null until a record id is
 * assigned; privileg marks links stored with Privileg "1".
 */
public class Link {
     String title;
     String category;
     String description;
     String url;
     boolean privileg = false;
     Double id;

     public Link(String title, String category, String description, String url, Double id) {
          this.title = title;
          this.category = category;
          this.description = description;
          this.url = url;
          this.id = id;
     }

     public String getTitle() {
          return this.title;
     }

     public String getCategory() {
          return this.category;
     }

     public String getDescription() {
          return this.description;
     }

     public String getUrl() {
          return this.url;
     }

     public Double getID() {
          return this.id;
     }
}
