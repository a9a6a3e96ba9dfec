package com.zenletia.helper;

import java.util.Random;

/**
 * IDs of the form "millis:serial", like the default '0:0' of the deltas table's unique_id
 * column. The serial counts up within a run from a random start, so no two IDs of one run are
 * equal, and two runs only clash if they start in the same millisecond with the same serial.
 */
public abstract class UniqueIDGenerator {
  protected static long serial = (new Random().nextLong() >>> 16);

  public static synchronized String generateUniqueID() {
    return System.currentTimeMillis() + ":" + (serial++);
  }
}
