package com.zenletia.jpeerx.webserver;

import com.zenletia.jpeer.Component;
import com.zenletia.jpeer.Misc;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;

import java.io.PrintWriter;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the records of a record set engine, in its export form
 * <CODE>&lt;Records EngineName&gt;&lt;Record ID&gt;&lt;Field Name&gt;v&lt;/Field&gt;...</CODE>.
 * Each parameter keeps only the records whose field of that name has that value.
 */
public class RecordSetEngineServer
{
	RecordSetEngine engine;

	public RecordSetEngineServer(Component engine)
	{
		this.engine = (RecordSetEngine) engine;
	}

	public void process(PrintWriter pw, Parameters parameters)
	{
		Document doc = Misc.newDocument();
		Element root = doc.createElement("Records");
		root.setAttribute("EngineName", engine.getName());
		doc.appendChild(root);
		RECORDS: for (RecordEnum en = engine.openRecordEnum(); en.hasMore();)
		{
			Record r = en.openNext();
			for (Iterator i = parameters.getNames(); i.hasNext();)
			{
				String name = (String) i.next();
				if (!parameters.get(name).equals(r.openFieldAsString(name)))
				{
					continue RECORDS;
				}
			}
			root.appendChild(r.getXMLElement(doc));
		}
		Misc.transform(doc, pw);
	}
}
