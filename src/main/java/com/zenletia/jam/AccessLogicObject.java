/*
 * Abstract wrapper that pairs a jpeer Record with its string id and with the AccessLogicObjects
 * collection it belongs to. Subclasses turn the record into a business object and write changes
 * back through commit.
 */
package com.zenletia.jam;

import com.zenletia.jpeer.Record;

public abstract class AccessLogicObject {
    protected Record record;
    protected String id;
    protected AccessLogicObjects container;

    /**
     * Registers this object as the access object of busObj. Record and id stay null here until
     * they are set later.
     */
    public AccessLogicObject(
        BusinessLogicObject busObj, AccessLogicObjects container
    ) {
        this.container = container;
        busObj.setAccessObject(this);
    }

    public AccessLogicObject(
        Record record, String id, AccessLogicObjects container
    ) {
        this.record = record;
        this.id = id;
        this.container = container;
    }

    public String getId() {
        return id;
    };

    public Record getRecord() {
        return record;
    }

    public void setRecord(Record record) {
        this.record = record;
    }

    public abstract BusinessLogicObject getBusinessLogicObject();
    public abstract boolean commit();

    public AccessLogicObjects getContainer() {
        return container;
    }
}
