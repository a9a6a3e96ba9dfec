/*
 * Loads every record of a RecordSetEngine as access objects keyed by id, all at once in the
 * constructor inside one read transaction. It also writes single records back, each in its own
 * write transaction. Subclasses decide how records and business objects become access objects.
 */
package com.zenletia.jam;

import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordEnum;
import com.zenletia.jpeer.RecordSetEngine;
import com.zenletia.jpeer.Transaction;

import java.util.HashMap;
import java.util.Iterator;

public abstract class AccessLogicObjects {
    protected HashMap objects;
    protected RecordSetEngine engine;

    public AccessLogicObjects(RecordSetEngine engine) {
        this.engine = engine;
        objects = new HashMap();
        // createAccessLogicObject runs here, before any subclass constructor body, so overrides
        // must not depend on subclass fields. A repeated id replaces the earlier entry.
        Transaction tr = engine.openTransaction(true);
        try {
            RecordEnum recEnum = engine.openRecordEnum();
            while (recEnum.hasMore()) {
                AccessLogicObject accessObj = createAccessLogicObject(
                    recEnum.openNext()
                );
                objects.put(accessObj.getId(), accessObj);
            }
            tr.endRead();
        } catch(Exception e) {
            tr.abort();
            e.printStackTrace();
        }
    }

    public abstract AccessLogicObject createAccessLogicObject(
        BusinessLogicObject businessObj
    );
    public abstract AccessLogicObject createAccessLogicObject(Record record);

    public Iterator getObjects() {
        return objects.values().iterator();
    }

    public BusinessLogicObjects getBusinessLogicObjects() {
        return new BusinessLogicObjects(this);
    }

    public RecordSetEngine getEngine() {
        return engine;
    }

    public boolean addObject(BusinessLogicObject busObject) {
        return createAccessLogicObject(busObject).commit();
    }

    /**
     * The flag chooses between replaceRecord, keyed by the record's own id, and addRecord. Any
     * exception is swallowed, the transaction is aborted and false is returned.
     */
    public boolean replace(Record record, boolean replace) {
        Transaction tr = getEngine().openTransaction(false);
        try {
            if (replace) {
                getEngine().replaceRecord(record.getRecordID(), record);
            } else {
                getEngine().addRecord(record);
            }
            tr.commit();
            return true;
        } catch (Exception e) {
        }
        tr.abort();
        return false;
    }
}
