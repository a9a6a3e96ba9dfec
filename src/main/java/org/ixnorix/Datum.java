/*
 * Represents a calendar date as public day, month and year fields with no time part. It is built
 * from numbers, from a "day.month.year" string or from today's clock. increase and decrease change
 * the date in place, stepping days by month length and treating every year divisible by 4 as a
 * leap year. compareTo, equals and hashCode order dates and let them serve as map keys. difference
 * works on a clone so that the date it is called on stays unchanged.
 */
package org.ixnorix;

import java.util.Date;

public class Datum
{
  public int day = 0;
  public int month = 0;
  public int year = 0;
  
  /**
   * Set to "error" when the string constructor fails to parse; both toString forms then return it
   * in place of the date.
   */
  public String errorMsg = null;
  
  /**
   * Selects the year/month/day form in toString.
   */
  boolean lith = false;
  
  public Datum( int day, int month, int year )
  {
    this.day = day;
    this.month = month;
    this.year = year;
  }
  
  /**
   * Parses "day.month.year". An empty year, as in "1.1.", takes the current year. Years up to 5
   * get 2000 added and other years below 100 get 1900, so "3" gives 2003, "99" gives 1999 and "6"
   * gives 1906. A parse failure leaves the fields partly set and errorMsg set.
   */
  public Datum( String text )
  {
    try
    {
      int a, b;
      
      a = text.indexOf( '.' );
      b = text.indexOf( '.', a+1 );
      
      day = Integer.parseInt( text.substring( 0, a ));
      month = Integer.parseInt( text.substring( a+1, b ));
      
      if( b+1 == text.length())
        year = (new Date()).getYear() + 1900;
      else{
        year = Integer.parseInt( text.substring(b+1));
        if( year <= 5 )
          year += 2000;
        if( year < 100 )
          year += 1900;
	  }
    } catch (Exception e){
      errorMsg = "error";
    }
  }
  
  /**
   * Date counts months from 0 and years from 1900, hence the corrections.
   */
  public Datum()
  {
    Date d = new Date( );

    day = d.getDate();
    month = d.getMonth() +1;
    year = 1900 + d.getYear();
  }
  
  public boolean isError(){
    return errorMsg != null;
  }
  
  public int getDay(){
    return day;
  }
  
  public int getMonth(){
    return month;
  }
  
  public int getYear(){
    return year;
  }
  
  public Datum increase()
  {
    increase(0,0,1);

    return this;
  }
  
  public void decrease()
  {
    decrease(0,0,1);
  }
  
  /**
   * Steps whole years, then months, then days, changing this date in place and returning it. Month
   * steps keep the day number, so 31.1. plus one month gives 31.2.
   */
  public Datum increase( int y, int m, int d )
  {
    while( y-->0 ) increaseYear();
    while( m-->0 ) increaseMonth();
    while( d-->0 ) increaseDay();
    
    return this;
  }
  
  public void decrease( int y, int m, int d )
  {
    while( y-->0 ) decreaseYear();
    while( m-->0 ) decreaseMonth();
    while( d-->0 ) decreaseDay();
  }
  
  protected void decreaseYear()
  {
    year--;
  }
  
  protected void decreaseMonth()
  {
    month--;
    
    if( month == 0 ){
      month = 12;
      decreaseYear();
    }    
  }
  
  protected void increaseYear()
  {
    year++;
  }
  
  protected void increaseMonth()
  {
    month++;
    
    if( month == 13 ){
      month = 1;
      increaseYear();
    }    
  }

  /**
   * Rolls over past the month's last day. February has 29 days when the year is divisible by 4 and
   * 28 otherwise: 28.2.2023 goes to 1.3.2023, and 28.2.2024 to 29.2.2024.
   */
  protected void increaseDay()
  {
    day++;
    
    if( day > 31 ) {
      if(( month == 1 ) || ( month == 3 ) || ( month == 5 ) || ( month == 7 ) ||
          ( month == 8 ) || ( month == 10 ) || ( month == 12 )){
        day = 1;
        increaseMonth();
      }
    }

    if( day > 30 ) {
      if(( month == 4 ) || ( month == 6 ) || ( month == 9 ) || ( month == 11 )) {
        day = 1;
        increaseMonth();
      }
    }

    if(( month == 2 ) && ( day > 28 )) {
      if(( year % 4 != 0 ) || ( day > 29 )){
        day = 1;
        increaseMonth();
      }
    }
  }

  /**
   * Steps the month back first, so the new day is the length of the earlier month: 1.3.2024 gives
   * 29.2.2024, and 1.1.2024 gives 31.12.2023.
   */
  protected void decreaseDay()
  {
    day--;
    
    if( day == 0 ) {
      decreaseMonth();

      if(( month == 1 ) || ( month == 3 ) || ( month == 5 ) || ( month == 7 ) ||
          ( month == 8 ) || ( month == 10 ) || ( month == 12 )) {
        day = 31;
      }

      if(( month == 4 ) || ( month == 6 ) || ( month == 9 ) || ( month == 11 )) {
        day = 30;
      }

      if(( month == 2 )) {
        if ( year % 4 == 0 ) {
          day = 29;
        }else{
          day = 28;
        }
      }
    }
  }
  
  public Datum setLith( boolean lith )
  {
    this.lith = lith;
    
    return this;
  }
  
  public String toString()
  {
    if( errorMsg != null )
      return errorMsg;
    
    if( ! lith )
      return day + "." + month + "." + year;
    else
      return year + "/" + month + "/" + day;
  }
  
  /**
   * Ignores lith and joins the parts with c: toString("-") gives "5-3-2024".
   */
  public String toString( String c )
  {
    if( errorMsg != null )
      return errorMsg;
    
    return day + c + month + c + year;
  }

  /**
   * Compares year, then month, then day; lith and errorMsg play no part.
   */
  public int compareTo( Datum x )
  {
    if( year < x.year )
      return -1;
    
    if( year > x.year )
      return 1;
    
    if( month < x.month )
      return -1;
    
    if( month > x.month )
      return 1;
    
    if( day < x.day )
      return -1;
    
    if( day > x.day )
      return 1;
    
    return 0;
  }
  
  public boolean equals( Object x ){
    return compareTo((Datum)x) == 0; 
  }
  
  // consistent with equals, so dates can be used as hash keys
  public int hashCode(){
    return ( year * 13 + month ) * 32 + day;
  }
  
  /**
   * Counts the days between the two dates and is never negative. A later date hands the work to
   * the earlier one, a clone of which is stepped forward one day at a time until it reaches the
   * other. Either date in error gives 0.
   */
  public int difference( Datum x )
  {
    if( isError() || x.isError()) return 0;
    
    if( compareTo(x) > 0 ){
      return x.difference( this );
    }
    
    return ((Datum)(clone())).difference2( x );
  }

  protected int difference2( Datum x )
  {
    int i = 0;
    
    while( compareTo(x) < 0 ){
      increase();
      i++;
    }
    
    return i;
  }
  
  public Object clone()
  {
    // Copies the fields, so a lith or an errored date copies as it is.
    Datum d = new Datum( day, month, year ).setLith( lith );
    d.errorMsg = errorMsg;
    return d;
  }
  
  /**
   * Returns a copy of this date moved into the current year.
   */
  public Datum thisYear()
  {
    Datum x = (Datum)clone();
    
    x.year = (new Datum()).year;
    
    return x;
  }
  
  /**
   * Writes the year, then month and day padded to two digits: 5.3.2024 gives "20240305".
   */
  public String getCode()
  {
    StringBuffer sb = new StringBuffer();
    
    sb.append( year );
    
    if( month < 10 )
      sb.append('0');
    
    sb.append( month );
    
    if( day < 10 )
      sb.append('0');
    
    sb.append( day );
    
    return sb.toString();
  }
  
  /**
   * Signed day count, negative when this date is earlier. For a = 1.1. and b = 31.12. of the same
   * non-leap year, a.delta(b) is -364 and b.delta(a) is 364.
   */
  public int delta( Datum x )
  {
    return compareTo(x) * difference(x);
  }
  
  public static void main( String[] args )
  {
    Datum a = new Datum( "1.1." );
    Datum b = new Datum( "31.12." );
    
    System.out.println( a.delta(b));
    System.out.println( b.delta(a));
    System.out.println( a + ", " + b );
  }
}
