package com.solmetro.gt.delegate;

import android.content.ComponentName;
import android.content.Intent;

/**
 * Holds ICC intents for later processing instead of handling them on arrival.
 */
public interface IccRequestQueue {
  /**
   * report if the ICC intent queue empty or not
   *
   * @return false if queue not empty, otherwise true
   */
  public boolean isIccRequestQueueEmpty();

  /**
   * report if the ICC intent queue is locked or not
   *
   * @return false if queue not locked, otherwise true
   */
  public boolean isIccRequestQueueLocked();

  /**
   * Force processing of the queue.
   */
  public void processQueue();

  /**
   * Adds an intent without handling it or locking the queue. An entry with the same key is
   * replaced.
   */
  public void queueIntent(Intent intent, ComponentName comp);
}
