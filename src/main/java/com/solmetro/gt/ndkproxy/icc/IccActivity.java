package com.solmetro.gt.ndkproxy.icc;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.solmetro.gt.delegate.IccControllerImpl;
import com.solmetro.gt.ndkproxy.util.GTLog;

/**
 * IccActivity receives intents from other apps, hands them off to the
 * current controller and finishes immediately.
 */
public final class IccActivity extends Activity {
	private static final String tag =  IccActivity.class.getSimpleName();
	private static IccControllerImpl controller = null;

	private String getLogPrefix()
	{
		return getApplication().getPackageName() + ":: " + tag;
	}
	
	/**
	 * Hand off to controller, if one is set.
	 *
	 * @param intent  Intent containing request or response
	 * @param caller  ComponentName of intent caller
	 */
	private static synchronized void handOffToController(final Intent intent, final ComponentName caller) {
		// Shares the class lock with setController(), so a controller swap waits until a running
		// hand-off finishes. With no controller set, the intent is dropped.
		GTLog.log(16, tag, String.format("handOff_to_Controller() IN: _controller: %s", controller));
		if (controller != null){

			controller.onReceivedIntentResponse(intent,caller);
		}
		GTLog.log(16, tag, "handOff_to_Controller() OUT\n");
	}

	/**
     * Method for setting current controller
     * @param controller IccController to be set as current
     */
    public static synchronized void setController(final IccControllerImpl controller) {
        GTLog.log(16, tag, "setController(): " + controller);
    	IccActivity.controller = controller;
    }


    /**
     * if activity has been create it will just delegate intent handling to controller
     */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        GTLog.log(16, getLogPrefix(),  "onCreate() IN\n");
        // hand intent off to controller
        Intent data = getIntent();
        // getCallingActivity() is null unless the activity was started for a result, so the
        // controller may get a null caller.
        if (data != null ) {
			handOffToController(data,getCallingActivity());
		}

		// Always finishes, handed off or not; the hand-off runs synchronously before this, so the
		// controller sees the intent first.
		finish();
        GTLog.log(16, getLogPrefix(),  "onCreate() OUT\n");
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		GTLog.log(16, getLogPrefix(),  "onDestroy()\n");
	}

	@Override
	public final void onPause() {
		super.onPause();
		GTLog.log(16, getLogPrefix(),  "onPause()\n");
	}

	@Override
	public final void onRestart() {
		super.onRestart();
		GTLog.log(16, getLogPrefix(),  "onRestart()\n");
	}

	@Override
	public final void onResume() {
		super.onResume();
		GTLog.log(16, getLogPrefix(),  "onResume()\n");
	}

	@Override
	public final void onStart() {
		super.onStart();
		GTLog.log(16, getLogPrefix(),  "onStart()\n");
	}

	@Override
	public final void onStop() {
		super.onStop();
		GTLog.log(16, getLogPrefix(),  "onStop()\n");
	}
}
