/*
 * Holds one remark record's name, email, text and record ID. created is parsed from the Created
 * field when present, otherwise it is built with DatumTime's no-argument constructor.
 */
package cz.zalvobex.projects;

import com.zenletia.jpeer.Record;

import org.ixnorix.DatumTime;

public class Remark {
	
	public String name, email, text;
	public Double id;
	public DatumTime created;

	
	public Remark(Record r){
		name = r.openFieldAsString("Name");
		email = r.openFieldAsString("Email");
		text = r.openFieldAsString("Text");
		if (r.hasField("Created")){
			created = new DatumTime(r.openFieldAsString("Created"));
		}
		else{
			created = new DatumTime();
		}
		id = r.getRecordID();
	}
	
}
