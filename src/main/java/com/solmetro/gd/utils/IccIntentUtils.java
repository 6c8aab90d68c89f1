/*
 * Recognises an ICC command intent by comparing its action case-insensitively. For such an intent
 * it initialises the framework for the activity and passes the intent, the current lock state and
 * the calling activity to the ICC manager. It returns whether the intent was a command.
 */
package com.solmetro.gd.utils;

import android.app.Activity;
import android.content.Intent;

import com.solmetro.gd.ndkproxy.GDActivitySupport;
import com.solmetro.gd.ndkproxy.GDLog;

public final class IccIntentUtils {

	public static boolean handleIccIntent(Intent intent, Activity activity) {
		boolean isICCcommand = false;

		if (intent != null) {
			
			
			// A null action leaves the result false.
			if (intent.getAction() != null) {
				isICCcommand = (intent.getAction().equalsIgnoreCase(
						"com.solmetro.gd.intent.action.ACTION_ICC_COMMAND"));
			}

			if (isICCcommand) {
				GDLog.log(14,
						"GDIccIntentUtils::checkForIccIntent() - isICCcommand true\n");
				
				GDInit.initialize(activity);

				GDInit.getIccManager().canHandleIntent(intent, GDActivitySupport.isLocked(), activity.getCallingActivity());
				
			}
		}

		return isICCcommand;
	}
}
