/*
 * Factory whose newInstance always returns a RouterFactoryImpl.
 */
package com.zenletia.jam;

public abstract class RouterFactory {

    public static RouterFactory newInstance() {
        return new RouterFactoryImpl();
    }

    public abstract Router newRouter();
}
