/*
 * Starts the service, then polls on the main thread every POLL_MS until the service's static
 * instance exists. At that point it forwards its own intent to MainActivity and finishes.
 * onDestroy cancels any pending poll, so a closed splash screen does not go on to start
 * MainActivity.
 */
package com.lanvino.voip.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.lanvino.common.util.Log;
import com.lanvino.voip.controller.service.BriaVoipService;

/**
 * The launcher: starts BriaVoipService, waits until it is up and then opens MainActivity with the
 * action, data and extras it was started with.
 */
public class SplashScreenActivity extends Activity {

	private static final int POLL_MS = 100;

	private final Handler mHandler = new Handler();

	private final Runnable mWaitForService = new Runnable() {
		@Override
		public void run() {
			if (BriaVoipService.Instance() == null) {
				// The service is not up yet, so it checks again in 100 ms, with no limit on the
				// number of tries.
				mHandler.postDelayed(this, POLL_MS);
				return;
			}
			Intent intent = getIntent();
			Intent main = new Intent(SplashScreenActivity.this, MainActivity.class);
			main.setAction(intent.getAction());
			main.setData(intent.getData());
			if (intent.getExtras() != null)
				main.putExtras(intent.getExtras());
			// Tags MainActivity's intent with its source, the same tag the service gets in
			// onCreate.
			main.putExtra("EXTRA_INTENT_SOURCE", "SplashScreenActivity intSrcThis=" + SplashScreenActivity.this);
			startActivity(main);
			// Finishing here keeps Back from MainActivity from returning to the splash screen.
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("SplashScreenActivity", "onCreate(), intent=" + getIntent());
		Intent service = new Intent(this, BriaVoipService.class);
		service.putExtra("EXTRA_INTENT_SOURCE", "SplashScreenActivity intSrcThis=" + this);
		startService(service);
		mHandler.post(mWaitForService);
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(mWaitForService);
		super.onDestroy();
	}
}
