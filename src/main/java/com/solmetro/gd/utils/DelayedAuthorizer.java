package com.solmetro.gd.utils;

import android.app.Activity;
import android.os.Handler;

public final class DelayedAuthorizer {
	/**
	 * The activity must implement GDStateListener, because AuthorizeTask casts it.
	 */
	public DelayedAuthorizer(Activity activity) {
		// Deliver onAuthorized() asynchronously through the current thread's looper
		Handler handler = new Handler();
		this.activity = activity;
		// Run with zero delay
		handler.postDelayed(new AuthorizeTask(this), 0);
	}

	Activity activity;
}
