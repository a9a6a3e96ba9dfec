package com.zenletia.jamx;

public abstract class VirtualFieldFactory {
 
  /**
   * Created on the first getInstance call. newInstance always returns a fresh
   * VirtualFieldFactoryImpl and leaves this field alone.
   */
  protected static VirtualFieldFactory instance = null;
 
  /**
   * Ermittelt eine Instanz der VirtualField-Factory. Wenn noch keine existiert,
   * wird dafuer durch {@link #newInstance()} eine neue erzeugt.
   *
   * @return VirtualFieldFactory
   * @see #newInstance()
   */
  public static VirtualFieldFactory getInstance() {
    if (instance == null) {
      instance = newInstance();
    }
    return instance;
  }
 
  /**
   * Erzeugt eine neue Instanz der VirtualField-Factory.
   *
   * @return VirtualFieldFactory
   */
  public static VirtualFieldFactory newInstance() {
    return new VirtualFieldFactoryImpl();
  }
 
  public abstract VirtualField newVirtualField(
      String name, String value);

}
