/*
 * Stand-in for Google Play services (not served): a result known now, handed to the callback on
 * the main thread, as Play services does.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
	private final R mResult;

	public PendingResult(R result) {
		mResult = result;
	}

	public void setResultCallback(final ResultCallback<R> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(mResult);
			}
		});
	}
}
