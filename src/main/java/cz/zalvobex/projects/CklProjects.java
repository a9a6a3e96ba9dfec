/*
 * Loads every project record into Project objects, each of which pulls in its participants and
 * remarks, and offers them sorted by name through an Iterator. Callers must call resetIterator
 * before hasNext or next, because iter is null until then.
 */
package cz.zalvobex.projects;

import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Transaction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class CklProjects implements Iterator {

		/**
		 * Projects whose names compare equal are kept once in this set, while map keeps all of
		 * them by ID.
		 */
		SortedSet projects = new TreeSet(new ProjectComparator());
		HashMap map = new HashMap();
		Iterator iter;
		
		public CklProjects(RecordSetEngine engine, RecordSetEngine participantEngine, RecordSetEngine remarkEngine){
			Transaction t = engine.openTransaction(true);
			try{
				RecordEnum re = engine.openRecordEnum();
				while (re.hasMore()){
					Record r = re.openNext();
					Project p = new Project(r, participantEngine, remarkEngine);
					projects.add(p);
					map.put(p.id, p);
				}
			 t.endRead();
			}
			catch(Exception e){
				t.abort();
				e.printStackTrace();
			}
		}
		
		public Project getProject(Double id){
			return (Project) map.get(id);
		}

		public void resetIterator(){
			iter = projects.iterator();
		}
		
		public boolean hasNext() {
			return iter.hasNext();
		}

		public Object next() {
			return iter.next();
		}

		/**
		 * Removal is not supported and does nothing.
		 */
		public void remove() {
		}
	
	
	
}
