/*
 * Concrete business object whose no-argument form uses the current time in milliseconds as its id.
 */
package com.zenletia.jam;

import java.util.HashMap;

public class BusinessLogicObjectImpl extends BusinessLogicObject {

    public BusinessLogicObjectImpl() {
        this(String.valueOf(System.currentTimeMillis()));
    }

    public BusinessLogicObjectImpl(String id) {
        super(id, null);
    }

    /**
     * Uses the given map itself as the property map.
     */
    public BusinessLogicObjectImpl(
        HashMap properties, String id, AccessLogicObject accessObject
    ) {
        super(id, accessObject);
        this.properties = properties;
    }
}
