/*
 * Builds the rows of a DataViewerTableModel by scanning all records in an engine. A record is kept
 * only if it passes the optional constraints and the optional per-column filters. Kept records and
 * their IDs go into two parallel lists, so a row index addresses both. During the scan,
 * currentRecord holds the record being tested, and getRowField(-1) reads it, which lets
 * constraints and script cell values look at the candidate row.
 */
package com.zenletia.jam;

import com.zenletia.jpeer.DataViewer;
import com.zenletia.jpeer.DataViewerTableModel;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Transaction;

import java.util.ArrayList;

public class TableIndex
{
	protected RecordSetEngine engine;
	/**
	 * Parallel to recordIds: index i in one list matches index i in the other.
	 */
	protected ArrayList list;
	protected ArrayList recordIds;
	protected DataViewerTableModel tableModel;
	protected Record currentRecord;

	public DataViewerTableModel getTableModel() { return tableModel; }
	public Double getRecordId(int row) { return (Double)recordIds.get(row); }

	/**
	 * Note: if necessary use a version with disabled transactions (5 params)
	 */
	public TableIndex(DataViewerTableModel dvtm, RecordSetEngine engine,
	TableConstraints tc, Object[] filters)
	{
		this(dvtm, engine, tc, filters, true);
	}

	public TableIndex(DataViewerTableModel dvtm, RecordSetEngine engine,
	TableConstraints tc, Object[] filters, boolean useTransactions)
	{
		this.engine = engine;
		tableModel = dvtm;
		initialize(tc, filters, useTransactions);
	}

	protected void initialize(TableConstraints tc, Object[] filters,
	boolean useTransactions)
	{
		Transaction t = null;
		// A locked engine forces the scan to run without a transaction, whatever the caller asked
		// for.
		if (engine.isLocked())
		{
			useTransactions = false;
		}
		if (useTransactions) t = engine.openTransaction(true);
		try
		{
			recordIds = new ArrayList();
			RecordEnum re = engine.openRecordEnum();
			int i=0;
			list = new ArrayList();
			while(re.hasMore())
			{
				currentRecord = re.openNext();
				boolean accepted = true;
				if (tc != null)
				{
					accepted = tc.conform(currentRecord, this);
				}
				if (accepted)
				{
					if (filters != null)
					{
						accepted = true;
						DataViewer dv = getTableModel().getDataViewer();
						// Index 0 of filters is skipped, and filters[j] is compared with column
						// name j-1; a filters array of length 3 checks the first two columns.
						for (int j=1; j<filters.length; j++)
						{
							Object o;
							String n = (String)
							dv.getNames().
							elementAt(j-1);
							if (dv.getTool().doesDelegateComponentExist())
							{
								// Row -1 makes any getRowField call from the script resolve to the
								// current record.
								o = dv.getTool().
								openDelegateComponent().
								getScriptDispatch().
								getCellValue(dv, n, this, -1);
							}
							else o = currentRecord.
							openFieldAsString(n);
							// The cell text is translated before the comparison, so filter values
							// must match the displayed text.
							if (!TranslationMemory.translate(o.toString()).
							equals(filters[j].toString()))
							{
								accepted = false;
								break;
							}
						}
					}
					if (accepted)
					{
						list.add(currentRecord);
						recordIds.add(currentRecord.getRecordID());
					}
					i++;
				}
			}
			if (useTransactions) t.endRead();
		}
		catch(Exception e)
		{
			// After an exception, the rows collected so far stay in the index.
			if (useTransactions) t.abort();
			e.printStackTrace();
		}
	}

	public int getRowCount() { return list.size(); }

	public Object getRowField(int row, String name)
	{
		// Row -1 stands for the record being scanned in initialize.
		Record r = (row != -1) ? (Record) list.get(row) :
			currentRecord;
		return r.openFieldAsString(name);
	}

	public int getRecordIndex(Record r)
	{
		// Linear search by record ID; returns -1 if the record is not among the rows.
		for(int i=0; i<list.size(); i++)
		{
			Record r1 = (Record) list.get(i);
			if (r1.getRecordID().equals(r.getRecordID()))
			{
				return i;
			}
		}
		return -1;
	}
}
