/*
 * Stand-in for Google Play services (not served): a result's status; 0 is success.
 */
package com.google.android.gms.common.api;

public final class Status implements Result {
	private final int mStatusCode;

	public Status(int statusCode) {
		mStatusCode = statusCode;
	}

	public boolean isSuccess() {
		return mStatusCode == 0;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	@Override
	public Status getStatus() {
		return this;
	}
}
