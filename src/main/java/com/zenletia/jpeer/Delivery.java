/*
 * Wraps one Address given at construction; getAddress returns that same reference.
 */
package com.zenletia.jpeer;

public class Delivery {
    Address address;
    public Delivery(Address addr) {
        this.address = addr;
    }
    public Address getAddress() {
        return address;
    }
}
