/*
 * Collection of business objects keyed by id. When built from an AccessLogicObjects, it asks each
 * access object for its business object and becomes that object's container.
 */
package com.zenletia.jam;

import java.util.HashMap;
import java.util.Iterator;

public class BusinessLogicObjects {
    protected HashMap objects;
    protected AccessLogicObjects container;

    public BusinessLogicObjects() {
        objects = new HashMap();
    }

    public BusinessLogicObjects(AccessLogicObjects container) {
        this();
        this.container = container;
        Iterator it = container.getObjects();
        while (it.hasNext()) {
            BusinessLogicObject businessObj = 
                ((AccessLogicObject) it.next()).getBusinessLogicObject();
            businessObj.setContainer(this);
            addObject(businessObj);
        }
    }

    public int size() {
        return objects.size();
    }

    /**
     * An object whose id is already present replaces the earlier one.
     */
    public void addObject(BusinessLogicObject object) {
        objects.put(object.getId(), object);
    }

    public Object getObject(String id) {
        return objects.get(id);
    }

    public void removeObject(String id) {
        objects.remove(id);
    }

    public Iterator getObjects() {
        return objects.values().iterator();
    }

    /**
     * Returns null here; BusinessLogicObjectsImpl overrides it to create objects.
     */
    public BusinessLogicObject createObject() {
        return null;
    }

    public AccessLogicObjects getContainer() {
        return container;
    }
}
