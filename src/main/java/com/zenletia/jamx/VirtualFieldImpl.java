/*
 * Virtual field that keeps its value in memory. When RecordSetEngine.CACHED_DEFAULT is set, the
 * value goes to DBAccess under a generated id and is read back on each getValue.
 */
package com.zenletia.jamx;

import com.zenletia.helper.UniqueIDGenerator;
import com.zenletia.jpeer.RecordSetEngine;

public class VirtualFieldImpl implements VirtualField {

	protected static final boolean DEBUG = false;

  protected String name;

  protected String value;

  protected String id;

	public VirtualFieldImpl(String name, String value) {
		this.name = name;
		// Only one of value and id is set, so the flag must read the same at construction and in
		// getValue.
		if (!RecordSetEngine.CACHED_DEFAULT) {
			this.value = value;
		} else {
			id = UniqueIDGenerator.generateUniqueID();
			DBAccess.saveVirtualField(id, value);
		}
	}

  public String getValue() {
    if (!RecordSetEngine.CACHED_DEFAULT) {
      return (value);
    } else {
      return (DBAccess.getVirtualField(id));
    }
  }

  public String toString() {
    return (getValue());
  }

}
