/*
 * Keeps articles in memory in two views, a set sorted by ArticleComparator for iteration and a map
 * from record id for lookup, and can mirror changes to a record store. The store constructor reads
 * every record inside a read transaction and turns its fields into articles. autoSave is switched
 * on only after that load, so loading writes nothing back. With autoSave on, add and remove open a
 * write transaction around each record change and commit or abort it.
 */
package org.ixnorix;

import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Transaction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class ArticleContainer
{
  /**
   * An article whose validFrom and title equal those of an entry already here compares as 0, so
   * the set keeps the first one, while hashEntries still holds the newer one by id.
   */
  SortedSet entries;
  HashMap hashEntries;
  RecordSetEngine recordSet;
  
  boolean autoSave = false;
  
  public ArticleContainer()
  {
    entries = new TreeSet( new ArticleComparator());
    hashEntries = new HashMap();
  }

  public ArticleContainer( RecordSetEngine rsEngine ){
    this( rsEngine, false );
  }
  
  public ArticleContainer( RecordSetEngine rsEngine, boolean auto )
  {
    this();

    recordSet = rsEngine;
      
    Transaction t = rsEngine.getTool().getTelespace().openTransaction(true);

    try{
    	RecordEnum re = rsEngine.openRecordEnum();
    
    	while( re.hasMore()){
    		Record rec = re.openNext();

      		String title = rec.openFieldAsString( "Title" );
    		String category = rec.openFieldAsString( "Category" );
    		String intro = rec.openFieldAsString( "Intro" );
    		String text = rec.openFieldAsString( "Text" );
    		String validFrom = rec.openFieldAsString( "ValidFrom" );
    		String validTo = rec.openFieldAsString( "ValidTo" );

    		Article a = new Article( title, category, intro, text, validFrom, validTo, rec.getRecordID()); 

    		// A missing field reads as "", so only a stored "1" sets the flag.
    		a.setApproved( (rec.hasField("Approved")?rec.openFieldAsString("Approved"):"").equals( "1" ));
    		a.setWebServices( (rec.hasField("WebServices")?rec.openFieldAsString("WebServices"):"").equals( "1" ));
    		addEntry( a );
    	}
  
        t.endRead();
    } catch (Exception e){
        t.abort();
        e.printStackTrace();
    } finally {
        autoSave = auto;
    }
  }
  
  /**
   * The old instance with this id is removed from the sorted set first, because the set finds
   * entries by date and title and the replacement may differ in both. The map entry is simply
   * overwritten at the end.
   */
  public void add( Article a )
  {
    if( a.getID() != null ){
      Article b = getEntry( a.getID() );
      
      if( b != null )
        entries.remove( b );
    }
    
    if( autoSave ){
      Transaction t = recordSet.getTool().getTelespace().openTransaction(false);
    
      try{
        Record rec = new Record();
    
        rec.setFieldAsString( "Title", a.getTitle());
        rec.setFieldAsString( "Category", a.getCategory());
        rec.setFieldAsString( "Text", a.getText().toString());
        rec.setFieldAsString( "Intro", a.getIntro().toString());
        rec.setFieldAsString( "ValidFrom", a.getValidFrom().toString());
        rec.setFieldAsString( "ValidTo", a.getValidTo().toString());
        rec.setFieldAsString( "Approved", a.isApproved() ? "1" : "0" );
        rec.setFieldAsString( "WebServices", a.isWebServices() ? "1" : "0" );
    
        Double id = a.getID();
    
        if( id != null ){
          recordSet.replaceRecord( id, rec );
        } else {
          recordSet.addRecord( rec );
          // A new record's id comes from the store only after addRecord, and it becomes the map
          // key below.
          a.setID( rec.getRecordID());
        }
    
        t.commit();
      } catch (Exception e){
        t.abort();
        e.printStackTrace();
        // The store is unchanged, and so is the container: a replaced article's old instance goes
        // back, a new article is not added.
        a = getEntry( a.getID());
        if( a == null )
          return;
      }
    }
    
    entries.add( a );
    hashEntries.put( a.getID(), a );
  }
  
  public void addEntry( Article a ){
    add(a);
  }
  
  public Article getEntry( Double id ){
    return (Article) hashEntries.get( id );
  }
  
  /**
   * Drops the article from both views before touching the store; if the store removal fails, the
   * error is printed and the in-memory removal stays.
   */
  public void remove( Double id )
  {
    Article a = getEntry(id);
    
    hashEntries.remove( id );
    entries.remove( a );
    
    if( autoSave ){
      Transaction t = recordSet.getTool().getTelespace().openTransaction(false);
    
      try{
        recordSet.removeRecord( a.getID());
        t.commit();
      } catch (Exception e){
        t.abort();
        System.err.println(e.toString());
      }
    }
  }
  
  public Iterator getIterator()
  {
    return entries.iterator();
  }
}
