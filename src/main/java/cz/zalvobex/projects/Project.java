/*
 * Builds a snapshot of one project record: its fields plus the participants and remarks whose
 * ProjectKey equals the project's. Each of these is found by scanning the whole participant or
 * remark record set and kept in a sorted set. Participants are ordered by name, remarks newest
 * first.
 */
package cz.zalvobex.projects;

import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Transaction;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class Project {
	
	public String name, affil, manager, funding, status, desc;
	public Double id, projectKey;
	public SortedSet part, remarks;
	
	public Project(Record r, RecordSetEngine engine, RecordSetEngine guestBook){
		name = r.openFieldAsString("Name");
		affil = r.openFieldAsString("Affil");
		manager = r.openFieldAsString("Manager");
		funding = r.openFieldAsString("Funding");
		status = r.openFieldAsString("Status");
		desc = r.openFieldAsString("Desc");
		// Match key for both scans; it is compared with equals, so the Double values must be
		// exactly equal.
		Double pkey = projectKey = r.openFieldAsDouble("ProjectKey");
		part = new TreeSet(new ProjectParticipantComparator());
		
		Transaction t = engine.openTransaction(true);
		try{
			RecordEnum re = engine.openRecordEnum();
			while (re.hasMore()){
				Record s = re.openNext();
				if (s.openFieldAsDouble("ProjectKey").equals(pkey)){
					ProjectParticipant pp = new ProjectParticipant(s); 
					part.add(pp);
				}
			}
		 t.endRead();
		}
		catch(Exception e){
			t.abort();
			e.printStackTrace();
		}
		
		remarks = new TreeSet(new RemarkComparator());
		t = guestBook.openTransaction(false);
		try{
			RecordEnum re = guestBook.openRecordEnum();
			while (re.hasMore()){
				Record s = re.openNext();
				if (s.openFieldAsDouble("ProjectKey").equals(pkey)){
					Remark rem = new Remark(s); 
					remarks.add(rem);
				}
			}
			t.commit();
		}
		catch(Exception e){
			t.abort();
			e.printStackTrace();
		}
		
		id = r.getRecordID();
	}
	
	public String getHtmlDesc(){
		return toHtml(desc);
	}
	
	/**
	 * Turns each newline into <br> and leaves the rest unchanged. For "a\nb", the newline at index
	 * 1 appends "a<br>", j moves to 2, and the tail "b" gives "a<br>b". text must be non-null.
	 */
	public static String toHtml(String text){
		String htmlText = "";
		int i = 0;
		int j = 0;
		while((i = text.indexOf('\n', i)) != -1){
			htmlText = htmlText + text.substring(j, i++) + "<br>";
			j = i;
		}
		htmlText = htmlText + text.substring(j);
		return htmlText;
	}
	
	public Iterator getParticipants(){
		return part.iterator();
	}
	
	public Iterator getRemarks(){
		return remarks.iterator();
	}
}
