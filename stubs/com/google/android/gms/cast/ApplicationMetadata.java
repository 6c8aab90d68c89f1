/*
 * Stand-in for Google Play services' Cast (not served): the receiver application launched.
 */
package com.google.android.gms.cast;

public class ApplicationMetadata {
	private final String mApplicationId;
	private final String mName;

	public ApplicationMetadata(String applicationId, String name) {
		mApplicationId = applicationId;
		mName = name;
	}

	public String getApplicationId() {
		return mApplicationId;
	}

	public String getName() {
		return mName;
	}
}
