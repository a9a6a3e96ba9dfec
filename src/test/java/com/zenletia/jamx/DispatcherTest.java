/*
 * Checks that a dispatcher deactivated right after starting never runs its task, while a second
 * one started alongside still fires within three seconds.
 */
package com.zenletia.jamx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DispatcherTest {
  @Test
  public void deactivatedDispatcherDoesNotFire() throws Exception {
    final CountDownLatch fired = new CountDownLatch(1);
    // An array gives the anonymous Runnable a counter it can change.
    final int[] deactivatedRuns = new int[1];
    Dispatcher off = Dispatcher.newDispatcher(1, new Runnable() {
      public void run() {
        deactivatedRuns[0]++;
      }
    });
    off.start();
    Dispatcher.newDispatcher(1, new Runnable() {
      public void run() {
        fired.countDown();
      }
    }).start();
    off.deactivate();

    assertTrue(fired.await(3, TimeUnit.SECONDS));
    // The extra 300 ms gives the deactivated dispatcher time to run if it still could.
    Thread.sleep(300);
    assertEquals(0, deactivatedRuns[0]);
  }
}
