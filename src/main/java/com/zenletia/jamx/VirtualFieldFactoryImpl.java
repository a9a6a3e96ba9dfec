/*
 * Factory whose newVirtualField builds a fresh VirtualFieldImpl for every name and value.
 */
package com.zenletia.jamx;

public class VirtualFieldFactoryImpl extends VirtualFieldFactory {
 
  public VirtualFieldFactoryImpl() {
    super();
  }
 
  public VirtualField newVirtualField(String name, String value) {
    return new VirtualFieldImpl(name, value);
  }
}
