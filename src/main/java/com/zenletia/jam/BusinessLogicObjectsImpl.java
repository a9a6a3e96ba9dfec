/*
 * Business collection whose createObject returns a new object with a time-based id that already
 * points back at this collection, ready for commit.
 */
package com.zenletia.jam;

public class BusinessLogicObjectsImpl extends BusinessLogicObjects {

    public BusinessLogicObjectsImpl(AccessLogicObjects container) {
        super(container);
    }

    public BusinessLogicObject createObject() {
        BusinessLogicObjectImpl businessObj = new BusinessLogicObjectImpl();
        businessObj.setContainer(this);
        return businessObj;
    }
}
