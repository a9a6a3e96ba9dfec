/*
 * Converts between a Record's fields and a business object's string properties. Reading copies the
 * fields into a new business object, and commit copies the properties back and hands the record to
 * the container to add or replace.
 */
package com.zenletia.jam;

import com.zenletia.jpeer.Record;

import java.util.HashMap;
import java.util.Iterator;

public class AccessLogicObjectImpl extends AccessLogicObject {
    protected BusinessLogicObjectImpl businessObj;

    public AccessLogicObjectImpl(
        Record record, String id, AccessLogicObjects container
    ) {
        super(record, id, container);
    }

    /**
     * Fields whose names start with '_' are skipped. Names must be non-empty because charAt(0) is
     * read.
     */
    protected HashMap getRecordProperties() {
        Iterator it = getRecord().getFieldNames();
        HashMap props = new HashMap();
        while (it.hasNext()) {
            String propertyName = (String) it.next();
            if (propertyName.charAt(0) != '_') {
                props.put(
                    propertyName, getRecord().openFieldAsString(propertyName)
                );
            }
        }
        return props;
    }

    /**
     * Builds a new business object on every call and keeps it, so a later commit writes back the
     * most recent one.
     */
    public BusinessLogicObject getBusinessLogicObject() {
        businessObj = new BusinessLogicObjectImpl(
            getRecordProperties(), getId(), this
        );
        return businessObj;
    } 

    public void setBusinessObject(BusinessLogicObjectImpl busObj) {
        businessObj = busObj;
    }

    /**
     * businessObj must already be set, and every property not starting with '_' must hold a String
     * because of the cast. With no record, a new Record is added rather than replaced. The record
     * is kept only if the container accepts it.
     */
    public boolean commit() {
        Record rec = getRecord();
        boolean replacing = (rec != null);
        if (!replacing) {
            rec = new Record();
        }
        Iterator it = businessObj.getPropertyNames();
        while (it.hasNext()) {
            String propertyName = (String) it.next();
            if (propertyName.charAt(0) != '_') {
                rec.setFieldAsString(
                    propertyName, (String) businessObj.getProperty(propertyName)
                );
            }
        }
        boolean ret = container.replace(rec, replacing);
        if (ret) {
            setRecord(rec);
        }
        return ret;
    }
}
