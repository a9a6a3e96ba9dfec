/*
 * Reads every record ID from the engine into one set and maps each ID to that same shared set.
 */
package com.zenletia.jam;

import com.zenletia.jpeer.DoubleEnum;
import com.zenletia.jpeer.RecordSetEngine;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class DataIndex {
    protected HashMap map;
    protected Set records;

    public DataIndex(RecordSetEngine engine) {
        map = new HashMap();
        records = new HashSet();
        DoubleEnum recEnum = engine.openRecordIDEnum();
        while (recEnum.hasMore()) {
            Double recordID = recEnum.openNext();
            records.add(recordID);
            // The value stored is the set still being filled, so every key ends up seeing all the
            // IDs read.
            map.put(recordID, records);
        }   
    }
}
