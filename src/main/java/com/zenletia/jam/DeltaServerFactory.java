/*
 * Factory whose newInstance always returns a DeltaServerFactoryImpl.
 */
package com.zenletia.jam;

public abstract class DeltaServerFactory {

    public static DeltaServerFactory newInstance() {
        return new DeltaServerFactoryImpl();
    }

    public abstract DeltaServer newServer();
}
