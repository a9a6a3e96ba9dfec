package com.zenletia.jpeerx;

import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.RecordSetEngineLight;
import com.zenletia.jpeer.Transaction;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Having a RecordSetEngine, this class creates a SortedSet of all records in
 * order to allow the scanning record by record in a sorted order. Useful second
 * argument of the creator is a field name (the records are sorted according to
 * this field).
 */
public class RecordSetIndex
{
	RecordSetEngine engine;
	SortedSet records;
	Iterator iter;

	public RecordSetIndex(RecordSetEngine engine, String fieldName)
	{
		this.engine = engine;
		records = new TreeSet(new RecordSetIndexComparator(fieldName));

		Transaction transaction = null;

		if (this.engine.getTool() != null && this.engine.getTool().getTelespace() != null)
		{
			transaction = this.engine.getTool().getTelespace().openTransaction(true);
		}

		try

		{
			RecordEnum re = this.engine.openRecordEnum();
			while (re.hasMore())
			{
				Record r = re.openNext();
				records.add(r);
			}
			iter = records.iterator();
			if (transaction != null)
			{
				transaction.endRead();
			}
		}
		catch (Exception exc)
		{
			if (transaction != null)
			{
				transaction.abort();
			}
		}
	}
	
	public void reset()
	{
		iter = records.iterator();
	}
	
	public boolean hasMore()
	{
		return iter.hasNext();
	}
	
	public Record openNext()
	{
		return (Record) iter.next();
	}
	
	public static void main(String[] args)
	{

		RecordSetEngine engine = new RecordSetEngineLight();

		Record record;

		record = new Record();
		record.setFieldAsString("A", "A");
		engine.addRecord(record);
		
		record = new Record();
		record.setFieldAsString("A", "1");
		engine.addRecord(record);

		record = new Record();
		record.setFieldAsString("A", "1");
		engine.addRecord(record);

		record = new Record();
		record.setFieldAsString("A", "z");
		engine.addRecord(record);

		record = new Record();
		record.setFieldAsString("A", "Z");
		engine.addRecord(record);
		
		RecordSetIndex index = new RecordSetIndex(engine, "A");
		while (index.hasMore())
		{
			Record r = index.openNext();
			System.out.println(r.openFieldAsString("A"));
		}
	}
}
