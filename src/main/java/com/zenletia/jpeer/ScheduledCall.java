package com.zenletia.jpeer;

/**
 * A call to be run later.
 */
public interface ScheduledCall {
  /**
   * This does not extend Runnable, so an instance cannot be passed where a Runnable is required.
   */
  public void run();
}
