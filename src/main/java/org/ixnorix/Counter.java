/*
 * Counts hits per day and keeps one store record per date holding the fields Date and Count. The
 * constructor loads every record into per-date maps and sums the counts of earlier days into month
 * and all. Each public method except getToday first calls newDay, so that after a date change the
 * finished day moves into the totals. The getters then add today's live count from calendar.
 */
package org.ixnorix;

import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Transaction;

import java.util.HashMap;

public class Counter {
  
  /**
   * Count per date, keyed by Datum through its equals and hashCode.
   */
  protected HashMap calendar;
  /**
   * Store record id per date, used to replace that day's record on later hits.
   */
  protected HashMap ids;
  protected RecordSetEngine engine;
  
  protected int month;
  protected int all;
  /** The day whose count month and all leave out; getToday reads it. */
  protected Datum day;
  
  public Counter( RecordSetEngine rs )
  {
    engine = rs;
    
    calendar = new HashMap();
    ids = new HashMap();
    Datum today = new Datum();
    day = today;
    
    Transaction t = engine.getTool().getTelespace().openTransaction(true);
    
    try{
      RecordEnum re = engine.openRecordEnum();
      
      while( re.hasMore()){
        Record r = re.openNext();
        Datum d = new Datum( r.openFieldAsString( "Date" ));
        Integer count = new Integer( r.openFieldAsLong( "Count" ).intValue());
        
        // Today's count stays out of the totals because getToday adds it live; a record dated
        // today from an earlier run is picked up through calendar.
        if( ! d.equals( today ))
        {
          if(( d.month == today.month ) && ( d.year == today.year ))
            month += count.intValue();
          
          all += count.intValue();
        }
        
        // If two records share a date, the later one wins in both maps, while the totals above
        // count both.
        calendar.put( d, count );
        Double id = r.getRecordID();
        ids.put( d, id );
      }
      
      t.endRead();
    } catch (Exception e){
      t.abort();
      e.printStackTrace();
    }
  }
  
  public void increase()
  {
    newDay();
    Datum today = new Datum();
    Integer count = (Integer) calendar.get( today );
    
    // The first hit of a day adds a new record and keeps its id; later hits replace that record
    // with the raised count.
    if( count == null ){
      count = new Integer( 1 );
      calendar.put( today, count );
      
      Transaction t = engine.getTool().getTelespace().openTransaction(false);
      
      try{
        Record rec = new Record();
        
        rec.setFieldAsString( "Date", today.toString());
        rec.setFieldAsString( "Count", count.toString());
        engine.addRecord( rec );
        ids.put( today, rec.getRecordID());
        t.commit();
      } catch (Exception e){
        t.abort();
        e.printStackTrace();
      }
    } else {
      count = new Integer(count.intValue() + 1 );
      calendar.put( today, count );
      Double id = (Double) ids.get( today );

      Transaction t = engine.getTool().getTelespace().openTransaction(false);
      
      try{
        Record rec = new Record();
        
        rec.setFieldAsString( "Date", today.toString());
        rec.setFieldAsString( "Count", count.toString());
        engine.replaceRecord( id, rec );
        t.commit();
      } catch (Exception e){
        t.abort();
        e.printStackTrace();
      }
    }
  }
  
  public int getToday()
  {
    Datum today = new Datum();
    Integer count = (Integer) calendar.get( today );

    if( count == null )
      return 0;
    
    return count.intValue();
  }
  
  public int getMonth()
  {
    newDay();
    return month + getToday();
  }

  public int getAll()
  {
    newDay();
    return all + getToday();
  }

  /**
   * Once the date has changed, the count of the day that was today is added to all, and to month
   * within the same month; a new month starts month again at 0.
   */
  protected void newDay()
  {
    Datum today = new Datum();
    
    if( today.equals( day ))
      return;
    
    // The day may have had no hits at all, so a missing entry counts as 0.
    Integer count = (Integer) calendar.get( day );
    int c = count == null ? 0 : count.intValue();
    
    if(( day.month == today.month ) && ( day.year == today.year ))
      month += c;
    else
      month = 0;
    
    all += c;
    day = today;
  }
}
