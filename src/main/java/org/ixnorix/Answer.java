/*
 * Holds one answer with its author, email, text, creation date, linked contact and record id, all
 * set by the constructor and read through getters. getHTMLText builds an HTML form of the text
 * once, escaping markup characters first and then turning newlines into <br>, and keeps the result
 * in htmlText for later calls.
 */
package org.ixnorix;

public class Answer {
  
  String author;
  String email;
  String text;
  /**
   * Null until getHTMLText first runs; that method reads null as not built yet.
   */
  String htmlText = null;
  Contact contact;
  Double recordID;
  DatumTime created;
  
  public Answer( String author, String email, String text, DatumTime created, Contact c, Double id )
  {
    this.author = author;
    this.email = email;
    this.text = text;
    this.contact = c;
    this.created = created;
    this.recordID = id;
  }
  
  public Contact getContact(){
    return contact;
  }
  
  public Double getRecordID(){
    return recordID;
  }
  
  public String getAuthor(){
    return author;
  }

  public String getEmail(){
    return email;
  }

  public String getText(){
    return text;
  }
  
  public DatumTime getCreated(){
    return created;
  }
  
  /**
   * The result is cached after the first call, so later calls return the same string. Escaping
   * runs before the breaks are added, or the inserted tags would be escaped too: "a<b\nc" gives
   * "a&lt;b<br>c".
   */
  public String getHTMLText()
  {
    if( htmlText != null )
      return htmlText;

    htmlText = "";

    String s = escapeHtml( text );

    int i = 0;
    int j = 0;
    
    // i++ moves past the newline, so j starts the next piece just after it.
    while(( i = s.indexOf( '\n', i )) != -1 ){
      htmlText = htmlText + s.substring( j, i++ ) + "<br>";
      j = i;
    }
    
    htmlText = htmlText + s.substring(j);
    
    return htmlText;
  }

  /**
   * Replaces the five characters &, <, >, double quote and single quote with entities and copies
   * every other character: x&"y gives x&amp;&quot;y.
   */
  private static String escapeHtml( String s )
  {
    StringBuffer sb = new StringBuffer();

    for( int k = 0; k < s.length(); k++ ){
      char c = s.charAt(k);
      switch( c ){
        case '&': sb.append( "&amp;" ); break;
        case '<': sb.append( "&lt;" ); break;
        case '>': sb.append( "&gt;" ); break;
        case '"': sb.append( "&quot;" ); break;
        case '\'': sb.append( "&#39;" ); break;
        default: sb.append( c );
      }
    }

    return sb.toString();
  }
}
