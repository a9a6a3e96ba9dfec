/*
 * Business object holding named properties in a map under an id. It is linked to the access object
 * that persists it and to the collection it belongs to. A commit goes through the access object
 * when there is one; otherwise it goes through the collection's AccessLogicObjects to add a new
 * record.
 */
package com.zenletia.jam;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class BusinessLogicObject {
    protected HashMap properties;
    protected String id;
    protected AccessLogicObject accessObject;
    protected BusinessLogicObjects container;

    public void setContainer(BusinessLogicObjects container) {
        this.container = container;
    }

    public BusinessLogicObjects getContainer() {
        return container;
    }

    public BusinessLogicObject(String id, AccessLogicObject accessObject) {
        properties = new HashMap();
        this.id = id;
        this.accessObject = accessObject;
    }

    public String getId() {
        return id;
    };

    public void setAccessObject(AccessLogicObject accessObject) {
        this.accessObject = accessObject;
    }

    public AccessLogicObject getAccessObject() {
        return accessObject;
    }

    /**
     * Without an access object, the container and its AccessLogicObjects must both be set. The
     * object joins the business collection only if the add succeeded, and the result of the access
     * object's own commit is ignored.
     */
    public void commit() {
        if (getAccessObject() != null) {
            getAccessObject().commit();
        } else {
            if (getContainer().getContainer().addObject(this)) {
                getContainer().addObject(this);
            }
        }
    }

    public void setProperty(String property, Object value) {
        properties.put(property, value);
    }

    public Object getProperty(String property) {
        return properties.get(property);
    }

    public Iterator getPropertyNames() {
        return properties.keySet().iterator();
    }

    public void setPropertyAsBoolean(String property, boolean value) {
        setProperty(property, new Boolean(value));
    }

    /**
     * The property must hold a Boolean; a missing property yields null and fails when unboxed.
     */
    public boolean getPropertyAsBoolean(String property) {
        return ((Boolean) getProperty(property)).booleanValue();
    }

    /**
     * Writes each entry as key=value followed by a space, so {a=1} gives "a=1 ". Entries appear in
     * HashMap iteration order.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        Iterator entries = properties.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            buf.append(entry.getKey() + "=" + entry.getValue() + " ");
        }
        return buf.toString();
    }
}
