package com.lanvino.voip.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.lanvino.common.util.LocalString;
import com.lanvino.voip.uicontroller.IUIController;
import com.solmetro.gd.R;

/**
 * Asks the user, after a call of proven good quality, to rate the application in the store. Once
 * the user rates it or declines, it is not asked again.
 */
public class ApplicationRater {
	private static final String PREFS_NAME = "apprater";
	private static final String KEY_DONT_SHOW_AGAIN = "dontshowagain";

	private static boolean sShowing;

	/**
	 * @param askOnce true to keep to the user's earlier answer; false asks whatever it was
	 */
	public static void showRateDialog(final Activity activity, IUIController uiController, boolean askOnce) {
		if (activity == null || activity.isFinishing() || sShowing)
			return;
		final SharedPreferences prefs = uiController.getContext().getSharedPreferences(PREFS_NAME, 0);
		if (askOnce && prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false))
			return;

		sShowing = true;
		new AlertDialog.Builder(activity)
			.setTitle(LocalString.getStr(R.string.tRateTitle))
			.setMessage(LocalString.getStr(R.string.tRateMessage))
			.setPositiveButton(LocalString.getStr(R.string.tRateNow), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
					try {
						activity.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + activity.getPackageName())));
					} catch (ActivityNotFoundException e) {
						// no store application available on this device
					}
				}
			})
			.setNeutralButton(LocalString.getStr(R.string.tRateLater), null)
			.setNegativeButton(LocalString.getStr(R.string.tRateNever), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
				}
			})
			.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					sShowing = false;
				}
			})
			.show();
	}
}
