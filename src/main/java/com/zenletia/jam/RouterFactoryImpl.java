/*
 * Creates a new Router with an empty address table on each call.
 */
package com.zenletia.jam;

public class RouterFactoryImpl extends RouterFactory {
    public Router newRouter() {
        return new Router();
    }
}
