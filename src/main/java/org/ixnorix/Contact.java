/*
 * Holds the fields of one contact record, all set by the constructor and read through getters.
 * getHTML is a static helper that turns each newline of a string into <br>.
 */
package org.ixnorix;

public class Contact {

  String title;
  String category;
  
  String fon;
  String fax;
  String address;
  String region;
  String email;
  String web;
  String type;
  String org;
  String text;

  Double id;

  /**
   * The argument order differs from the field order: category comes before title, and cont is
   * stored as text.
   */
  public Contact( String category, String title, Double id, String fon, String fax, String address, String region, String email, String web, String type, String org, String cont ){
    this.category = category;
    this.title = title;
    this.id = id;
    this.fon = fon; 
    this.fax = fax; 
    this.address = address; 
    this.region = region; 
    this.email = email;
    this.web = web;
    this.type = type;
    this.org = org;
    this.text = cont;
  }
  
  public Double getRecordID(){ return id;}
  
  public String getTitle(){ return title;}

  public String getCategory(){ return category;}

  public String getPhone(){ return fon;}

  public String getFax(){ return fax;}

  public String getEmail(){ return email;}

  public String getAddress(){ return address;}

  public String getURL(){ return web;}

  public String getRegion(){ return region;}

  public String getType(){ return type;}

  public String getOrganisation(){ return org;}

  public String getText(){ return text;}

  /**
   * Nothing is escaped: "a\nb" gives "a<br>b". i++ moves past the newline so the next piece starts
   * after it.
   */
  public static String getHTML( String s ){
    String h = "";

    int i, j;

    j = 0;

    while(( i = s.indexOf( '\n', j )) != -1 ){
      h = h + s.substring( j, i++ ) + "<br>";
      j = i;
    }
    
    h = h + s.substring(j);

    return h;
  }
}
