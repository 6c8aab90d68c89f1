/*
 * Stand-in for Google Play services (not served): an API a client connects to, with its options.
 */
package com.google.android.gms.common.api;

public final class Api<O> {
	private final String mName;

	public Api(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}
}
