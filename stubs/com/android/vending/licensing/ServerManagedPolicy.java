/*
 * Stand-in for Google Play's licensing library: a policy that allows access only after the
 * licensing service last answered LICENSED. It starts from RETRY, so nothing is allowed before an
 * answer, and keeps nothing on disk.
 */
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
	private int mLastResponse = RETRY;

	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}

	@Override
	public void processServerResponse(int response) {
		mLastResponse = response;
	}

	@Override
	public boolean allowAccess() {
		return mLastResponse == LICENSED;
	}
}
