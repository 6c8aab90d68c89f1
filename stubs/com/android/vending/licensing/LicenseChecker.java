/*
 * Stand-in for Google Play's licensing library, whose licensing service lives in the Play Store
 * and cannot be had: every check is answered NOT_LICENSED. The answer goes through the policy and
 * reaches the callback on the main thread, as a later message, the way the service's answer would
 * come back.
 */
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
	private final Policy mPolicy;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
		mPolicy = policy;
	}

	public void checkAccess(final LicenseCheckerCallback callback) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mPolicy.processServerResponse(Policy.NOT_LICENSED);
				if (mPolicy.allowAccess())
					callback.allow();
				else
					callback.dontAllow();
			}
		});
	}

	public void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
	}
}
