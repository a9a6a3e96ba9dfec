/*
 * Copies the name, email and affiliation fields and the record ID of one participant record.
 */
package cz.zalvobex.projects;

import com.zenletia.jpeer.Record;

public class ProjectParticipant {
	
	public String name, email, affil;
	public Double id;

	
	public ProjectParticipant(Record r){
		name = r.openFieldAsString("Name");
		email = r.openFieldAsString("Email");
		affil = r.openFieldAsString("Affil");
		id = r.getRecordID();
	}
}
