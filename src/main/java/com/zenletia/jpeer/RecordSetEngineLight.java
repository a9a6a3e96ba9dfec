/*
 * Keeps records in an in-memory HashMap; addRecord overwrites each record's ID with a new
 * Telespace ID, and enumeration walks the map's values.
 */
package com.zenletia.jpeer;

import java.util.HashMap;

/**
 * Implements an in-memory RecordSetEngine.
 */

public class RecordSetEngineLight extends RecordSetEngine {

  protected HashMap records;

  public RecordSetEngineLight() {
    super("Light",null); 
    records = new HashMap();
  }

  public void addRecord(Record r) {
    Double id = Telespace.generateID();
    r.setRecordID(id.toString());
    records.put(id,r);
  }
  
  public RecordEnum openRecordEnum() {
    return new RecordEnumImpl(records.values().iterator()); 
  }

}
