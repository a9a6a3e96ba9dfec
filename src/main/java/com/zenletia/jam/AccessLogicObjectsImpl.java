/*
 * Creates AccessLogicObjectImpl wrappers keyed by the string form of the record id, and builds
 * BusinessLogicObjectsImpl collections so that new objects can be created.
 */
package com.zenletia.jam;

import com.zenletia.jpeer.Record;
import com.zenletia.jpeer.RecordSetEngine;

public class AccessLogicObjectsImpl extends AccessLogicObjects {

    public AccessLogicObjectsImpl(RecordSetEngine engine) {
        super(engine);
    }

    /**
     * The null record makes the later commit add a new record. businessObj must be a
     * BusinessLogicObjectImpl because of the cast.
     */
    public AccessLogicObject createAccessLogicObject(
        BusinessLogicObject businessObj
    ) {
        String id = businessObj.getId();
        AccessLogicObjectImpl alo = new AccessLogicObjectImpl(
            null, id, this
        );
        alo.setBusinessObject((BusinessLogicObjectImpl) businessObj);
        return alo;
    }

    public AccessLogicObject createAccessLogicObject(Record record) {
        String id = record.getRecordID().toString();
        return new AccessLogicObjectImpl(
            record, id, this
        );
    }

    public BusinessLogicObjects getBusinessLogicObjects() {
        return new BusinessLogicObjectsImpl(this);
    }
}
