/*
 * Models an article with title, category, intro, text, a validity range of two dates, approval and
 * web-service flags, image settings and language, together with static text helpers used to render
 * it. The helpers turn newlines into <br/>, escape angle brackets, strip tags, split a
 * two-language text at a slash outside tags, and encode a category reversibly as character codes.
 * match runs a case-sensitive word search over title, intro and text.
 */
package org.ixnorix;

import java.util.Iterator;
import java.util.Vector;

public class Article {
  
  public final static int IMG_LEFT = 1;
  public final static int IMG_RIGHT = 2;
  
  Datum validFrom;
  Datum validTo;
  
  String title;
  String text;
  String category;
  String htmlText = null;
  String intro;
  String imageName = null;
  String language;
  
  Double recordID;
  
  int imagePosition = IMG_LEFT; // default is IMG_LEFT 
  int languageCode;  //1 - DE, 2 - CZ
  
  boolean approved = false;
  boolean webServices = false;

  public Article(){}
  
  /**
   * vf and vt are parsed by Datum as day.month.year; a string it cannot parse gives a date whose
   * toString is "error".
   */
  public Article( String title, String category, String intro, String text, String vf, String vt, Double id ){
    this.title = title;
    this.category = category;
    this.intro = intro;
    this.text = text;
    this.recordID = id;
    this.validFrom = new Datum( vf );
    this.validTo = new Datum( vt );
  }
  
  public Article( String title, String category, String intro, String text, Datum vf, Datum vt, Double id ){
    this.title = title;
    this.category = category;
    this.intro = intro;
    this.text = text;
    this.recordID = id;
    this.validFrom = vf;
    this.validTo = vt;
  }
  
  public void setApproved( boolean approved ){
    this.approved = approved;
  }
  
  public void setWebServices( boolean services ){
    this.webServices = services;
  }
  
  public boolean isApproved(){
    return approved;
  }
  
  public boolean isWebServices(){
    return webServices;
  }
  
  /**
   * Any value other than DE or CZ gives code 0; lng must not be null, since equals is called on
   * it.
   */
  public void setLanguage( String lng ){
    this.language = lng;
    
    if(lng.equals("DE")){
      languageCode = 1;
    } else if(lng.equals("CZ")){
      languageCode = 2;
    } else {
      languageCode = 0;
    }
  }
  
  public String getLanguage(){
    return language;
  }
  
  public int getLanguageCode(){
    return languageCode;
  }
  
  public Double getRecordID(){ return recordID;}
  
  public Double getID(){ return getRecordID();}
  
  public void setID( Double id ){
    this.recordID = id;
  }
  
  public String getTitle(){ return title;}
  
  public String getIntro(){ return intro;}
  
  public String getCategory(){ return category;}
  
  public String getEncodedCategory(){
    return encodeCategory( category );
  }

  /**
   * Writes each character as its decimal code followed by '_', so only digits and underscores
   * remain: "Ab" gives "65_98_".
   */
  public static String encodeCategory( String category )
  {
    StringBuffer sb = new StringBuffer();
    
    for( int i = 0; i < category.length(); i++ )
      sb.append( (int)category.charAt(i) ).append( '_' );
    
    return sb.toString();
  }

  /**
   * Reverses encodeCategory by parsing each piece before a '_' as a character code: "65_98_" gives
   * "Ab". Text after the last '_' is dropped, and a piece that is not a number throws
   * NumberFormatException.
   */
  public static String decodeCategory( String category )
  {
    StringBuffer sb = new StringBuffer();
    
    
    int p = 0;
    int j;
    
    while(( j = category.indexOf( '_', p )) != -1 ){
      sb.append( (char) Integer.parseInt( category.substring(p,j)));
      p = j+1;
      if( p == category.length() )
    	break;
    }
    
    return sb.toString();
  }
  
  public String getText() { return text;}
  
  public String getImageName(){return imageName;}
  
  public void setImageName( String image ){
    this.imageName = image;
  }
  
  public void setImagePosition( int pos ){
    imagePosition = pos;
  }
  
  public Datum getValidFrom(){
    return validFrom;
  }
  
  public Datum getValidTo(){
    return validTo;
  }
  
  public int getImagePosition(){
    return imagePosition;
  }

  /**
   * Newlines become <br/> but nothing is escaped, so markup in the text passes through unchanged.
   */
  public String getHTMLText(){
    return toHtml(getText());
  }

  public static String toHtmlNoTags(String text){
    return toHtmlNoTags(text, true);
  }

  /**
   * Escapes only '<' and '>'. '&' and quotes pass through. With addHtml, newlines then become
   * "<br/>": "12<abcd>34" gives "12&lt;abcd&gt;34".
   */
  public static String toHtmlNoTags(String text, boolean addHtml){
    StringBuffer b = new StringBuffer();

    for(int i = 0; i < text.length(); i++){
      if (text.charAt(i) == '<'){
        b.append("&lt;");
      } else if (text.charAt(i) == '>'){
        b.append("&gt;");
      } else {
        b.append(text.charAt(i));
      }
    }

    if (addHtml){
      return toHtml(b.toString());
    } else {
      return b.toString();
    }
  }

  /**
   * Replaces each newline with "<br/>", and i++ moves past the newline so j starts the next piece
   * after it: "a\nb" gives "a<br/>b".
   */
  public static String toHtml( String text ){
    StringBuffer sb = new StringBuffer();
    
    int i = 0;
    int j = 0;
    
    while(( i = text.indexOf( '\n', i )) != -1 ){
      sb.append( text.substring( j, i++ )).append( "<br/>" );
      j = i;
    }
    
    sb.append( text.substring(j));
    
    return sb.toString();
  }

  /**
   * Marks each double newline with two breaks but keeps the first newline: i is moved onto the
   * second newline and then past it, so "a\n\nb" gives "a\n<br/><br/>b". A single newline is left
   * as it is.
   */
  public static String toHtml2( String text ){
    StringBuffer sb = new StringBuffer();
    
    int i = 0;
    int j = 0;
    
    while(( i = text.indexOf( "\n\n", i )) != -1 ){
      i++;

      sb.append( text.substring( j, i++ )).append( "<br/><br/>" );
      j = i;
    }
    
    sb.append( text.substring(j));
    
    return sb.toString();
  }


  /**
   * Drops everything from a '<' through the next '>', and from an unclosed '<' to the end: "a<b>c"
   * gives "ac", and "a<b" gives "a".
   */
  public static String removeTags( String text )
  {
    StringBuffer sb = new StringBuffer();
    
    int i = 0;
    
    while( true ){
      int j = text.indexOf( '<', i );
      
      if( j == -1 ){
        sb.append( text.substring(i));
        return sb.toString();
      }

      int k = text.indexOf( '>', j );
      
      sb.append( text.substring( i, j ));

      if( k == -1 )
        return sb.toString();
      
      i = k+1;
    }
  }
  
  /**
   * Splits a two-language text at the first '/' that is not inside a tag. It returns the part
   * before that slash for lang 1, the part after it for any other value, or the whole text if
   * there is no such slash. In "de <i>x</i>/cz" the slash of "</i>" lies inside a tag, so the next
   * slash is used: lang 1 gets "de <i>x</i>" and lang 2 gets "cz".
   */
  public static String splitLanguage( String text, int lang )
  {
    int k = -1;
    
    outer:
    while(true){
      int p = k+1;
    
      k = text.indexOf( '/', p );
      if( k == -1 )
        return text;
      
      int a;
      
      // Walks the tags that start before the slash; a tag that closes before it moves p on.
      while(( a = text.indexOf( '<', p )) != -1 && a <= k ){
        int b = text.indexOf( '>', a+1 );
        
        if(( b != -1 ) && ( b <= k )){
          p = b;
          continue;
        }
        
        // the slash lies inside a tag, look for the next one behind it
        if( b != -1 )
          k = b;
        
        if( k > 0 )
          continue outer;
        
        break;
      }
      
      break;
    }

    if( lang == 1 )
    {
      return text.substring( 0, k );
    }
    else
    {
      return text.substring( k+1 );
    }
  }
  
  /**
   * Splits s at each single space and returns true as soon as any piece occurs, case-sensitively,
   * in title, intro or text. Two spaces in a row, or a leading or trailing space, give an empty
   * piece, which every text contains.
   */
  public boolean match( String s )
  {
    Vector v = new Vector();
    int i;
    
    while(( i = s.indexOf( ' ' )) != -1 ){
      v.addElement( s.substring(0,i));
      s = s.substring( i+1 );
    }
    
    v.addElement( s );
    
    for( Iterator itr = v.iterator(); itr.hasNext(); ){
      String x = (String) itr.next();
      
      if(( getTitle().indexOf( x ) == -1 ) && 
         ( getIntro().indexOf( x ) == -1 ) && 
         ( getText().indexOf( x ) == -1 ))
        continue;
      
      return true;
    }
    
    return false;
  }
  
  public static String firstLine( String text ){
    if( text == null ){
      return null;
    }

    int i = text.indexOf('\n');

    if( i == -1 ){
      return text;
    } else {
      return text.substring( 0, i );
    }
  }

  /**
   * Returns everything after the first newline, not just the next line: "a\nb\nc" gives "b\nc".
   * Returns null when there is no newline.
   */
  public static String secondLine( String text ){
    if( text == null ){
      return null;
    }

    int i = text.indexOf('\n');

    if( i == -1 ){
      return null;
    } else {
      return text.substring(i + 1);
    }
  }


  /**
   * Turns each '\r' into '\n' and keeps only the first of any run of line breaks, so "a\r\n\r\nb"
   * gives "a\nb".
   */
  public static String compactLineBreaks( String text ){
    StringBuffer b = new StringBuffer();

    char previous = '\0';
    
    for(int i = 0; i < text.length(); i++){
      char c = text.charAt(i);

      if (c == '\r'){
        c = '\n';
      }

      // previous holds the character after the '\r' conversion, so a '\n' that follows a '\r' is
      // dropped.
      if ((c != '\n') || (previous != '\n')){
        b.append(c);
      }

      previous = c;
    }

    return b.toString();
  }


  /**
   * Prints toHtmlNoTags output for two sample strings, with and without the added breaks.
   */
  public static void main(String[] args){
    System.out.println(toHtmlNoTags("12<abcd>34", true));
    System.out.println(toHtmlNoTags("12<abcd>34", false));
    System.out.println(toHtmlNoTags("12 <abcd> 34", true));
    System.out.println(toHtmlNoTags("12 <abcd> 34", false));
  }
}
