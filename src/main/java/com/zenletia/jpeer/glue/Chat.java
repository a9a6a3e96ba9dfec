/*
 * Runs a group chat over a shared record set. Each message is stored as a record with Name, Text
 * and TimeStamp, and is also sent as a ChatMessage delta to every other telespace member. On
 * setup, stored records that have a timestamp are sorted by time and replayed into a disabled
 * thread box. Incoming deltas are stored as new records, and the record-set change callback
 * appends records added under another name to the thread.
 */
package com.zenletia.jpeer.glue;

import com.zenletia.jpeer.Delta;
import com.zenletia.jpeer.Dispatch;
import com.zenletia.jpeer.DoubleEnum;
import com.zenletia.jpeer.Edit;
import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.StorageManager;
import com.zenletia.jpeer.TelespaceMember;
import com.zenletia.jpeer.TelespaceMemberEnum;
import com.zenletia.jpeer.Transaction;

import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Element;

public class Chat  extends Dispatch {
    Edit edit, thread;
    RecordSetEngine rs;
    
    public void onLoad() {
        // Binds the record set before the UI is set up, so onNewDelta can store records even if
        // onSetUIProperties has not run; until then thread is null, which onRecordSetChanged
        // checks.
        rs = (RecordSetEngine) getTool().getComponentContainer().openComponentByName("Log");
    }
    
    public void onSetUIProperties() {
        edit = (Edit) getTool().getComponentContainer().openComponentByName("Edit");
        thread = (Edit) getTool().getComponentContainer().openComponentByName("Thread");
        rs = (RecordSetEngine) getTool().getComponentContainer().openComponentByName("Log");
        thread.setEnabled(false);
        // Two records with the same millisecond timestamp compare equal, so the set keeps only the
        // first of them that is added.
        SortedSet set = new TreeSet(new ChatComparator());
        Record r;
        // Passing true opens a read transaction, which is ended with endRead rather than commit.
        Transaction transaction = rs.openTransaction(true);
        try {
            RecordEnum en = rs.openRecordEnum();
            while (en.hasMore()) {
                r = en.openNext();
                // Records without a timestamp are skipped because the comparator reads that field
                // from every element.
                if (r.hasField("TimeStamp"))
                    set.add(r);
            }    
            for (Iterator iterator = set.iterator(); iterator.hasNext();) {
                r = (Record) iterator.next();
                // Each line is preceded by a newline, e.g. two records give "\nA: hi\nB: yo".
                thread.setText(thread.getText() + "\n" + r.openFieldAsString("Name") + ": " + r.openFieldAsString("Text"));
            }
            transaction.endRead();
        } catch (Exception e) {
            transaction.abort();
            e.printStackTrace();
        }    
    }

    static public class ChatComparator implements Comparator {
        public int compare(Object anObject1, Object anObject2) {
            Record r1 = (Record) anObject1;
            Record r2 = (Record) anObject2;
            long t1 = r1.openFieldAsLong("TimeStamp").longValue();
            long t2 = r2.openFieldAsLong("TimeStamp").longValue();
            // Compares instead of subtracting, so large differences cannot overflow an int; e.g.
            // 1000 against 2500 gives -1.
            return (t1 < t2 ? -1 : (t1 == t2 ? 0 : 1));
        }
    }   


    public void onReturn(String componentName) {
        if (componentName.equals("Edit"))
            onClick("Button");
    }

    public void onClick(String componentName) {
        if (componentName.equals("ResetButton")) {
            Transaction transaction = rs.openTransaction(false);
            try {
                DoubleEnum de = rs.openRecordIDEnum();
                rs.removeMultipleRecords(de);
                transaction.commit();
            } catch (Exception e) {
                transaction.abort();
                e.printStackTrace();
            }    
            thread.setText("");
        }
        if (componentName.equals("Button")) {
            String messageText = edit.getText();
            TelespaceMember self = getTool().getTelespace().getTransceiver().getTelespaceMember();
            String name = self.getContact().openVCard().openIdentification().openFullName();
            // The user's own message is shown at once, and onRecordSetChanged skips records under
            // this name so that it is not shown twice.
            thread.setText(thread.getText() + "\n" + name + ": " + messageText);
            int length = thread.getText().length();
            // Guards against empty text. The caret goes before the last character, e.g. position 9
            // for a 10-character text.
            if (length > 0)
                thread.setCaretPosition(length-1);
            Transaction transaction = rs.openTransaction(false);
            try {
                Record r = new Record();
                r.setFieldAsString("Name", name);
                r.setFieldAsString("Text", messageText);
                r.setFieldAsLong("TimeStamp", new Long(System.currentTimeMillis()));
                rs.addRecord(r, false);
                transaction.commit();
            } catch (Exception e) {
                transaction.abort();
                e.printStackTrace();
            }    
            edit.setText("");
            // One element is reused for every recipient, and its attributes are set again before
            // each post.
            Element e = StorageManager.createTemporaryElement("ChatMessage", null); 
            TelespaceMemberEnum en = getTool().getTelespace().openTelespaceMembers().createEnum();
            while (en.hasMore()) {
                TelespaceMember member = en.openNext();
                // The sender is skipped by ID because its copy was already stored locally.
                if (!member.getID().equals(self.getID())) {
                    e.setAttribute("Author", name);
                    e.setAttribute("Text", messageText);
                    getTool().postDelta(new Delta(member, e));
                }    
            }
        }
    }
    
    public void onNewDelta(Element anElement) {
        String name = anElement.getAttribute("Author");
        String messageText  = anElement.getAttribute("Text");
        Transaction transaction = rs.openTransaction(false);
        try {
            Record r = new Record();
            r.setFieldAsString("Name", name);
            r.setFieldAsString("Text", messageText);
            // The receiver uses its own clock, so ordering on reload follows local arrival time,
            // not send time.
            r.setFieldAsLong("TimeStamp", new Long(System.currentTimeMillis()));
            rs.addRecord(r, false);
            transaction.commit();
        } catch (Exception e) {
            transaction.abort();
            e.printStackTrace();
        }    
    }
    
    public void onRecordSetChanged(RecordSetEngine anRecordSet, int aChangeType, Double anID) {
        if (anRecordSet == rs) {
            // change type 0: a record has been added
            if (aChangeType == 0) {
                Record r = rs.openRecord(anID);
                TelespaceMember self = getTool().getTelespace().getTransceiver().getTelespaceMember();
                String name = self.getContact().openVCard().openIdentification().openFullName();
                // Skips records stored under this member's full name, including messages from
                // another member who has the same name.
                if (!name.equals(r.openFieldAsString("Name")) && (thread != null)) {
                    thread.setText(thread.getText() + "\n" + r.openFieldAsString("Name") + ": " + r.openFieldAsString("Text"));
                    int length = thread.getText().length();
                    if (length > 0)
                        thread.setCaretPosition(length - 1);
                }    
            }    
        }    
    }
    
}
