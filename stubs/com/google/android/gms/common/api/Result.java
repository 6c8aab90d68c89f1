/*
 * Stand-in for Google Play services (not served).
 */
package com.google.android.gms.common.api;

public interface Result {
	Status getStatus();
}
