package com.zenletia.jam;

public class BusinessLogicObjectsImpl extends BusinessLogicObjects {

    public BusinessLogicObjectsImpl(AccessLogicObjects container) {
        super(container);
    }

    public BusinessLogicObject createObject() {
        BusinessLogicObjectImpl rlo = new BusinessLogicObjectImpl();
        rlo.setContainer(this);
        return rlo;
    }
}
