/*
 * Notified once the manager is ready; onReady takes no arguments.
 */
package com.solmetro.gt.delegation;

public abstract interface IccManagerListener { public abstract void onReady(); }
