/*
 * Each new DeltaServer binds a port and starts accepting immediately.
 */
package com.zenletia.jam;

public class DeltaServerFactoryImpl extends DeltaServerFactory {
    public DeltaServer newServer() {
        return new DeltaServer();
    }
}
