/*
 * Holds static helpers that decide whether an Android activity belongs to the framework's own
 * activity family, set or clear the screen-capture flag on a window, and relaunch the app's entry
 * activity when no tracked activities remain. Membership is tested against a fixed set of base
 * classes. FragmentActivity is checked on its own in a guarded step. The helpers read shared state
 * only through the AppContextManager, ActivityTracker and GDDLPControl singletons.
 */
package com.solmetro.gd.utils;

import android.content.Context;
import android.content.Intent;
import android.view.Window;
import android.view.WindowManager;

import com.solmetro.gd.Activity;
import com.solmetro.gd.ExpandableListActivity;
import com.solmetro.gd.FragmentActivity;
import com.solmetro.gd.GDIccReceivingActivity;
import com.solmetro.gd.GDStateListener;
import com.solmetro.gd.ListActivity;
import com.solmetro.gd.PreferenceActivity;
import com.solmetro.gd.context.AppContextManager;
import com.solmetro.gd.ndkproxy.GDDLPControl;
import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.ui.ActivityTracker;
import com.solmetro.gd.ui.GDInternalActivity;
import com.solmetro.gt.ndkproxy.icc.IccActivity;

public final class ActivityUtils {

	public static void checkAndLaunchMainActivity() {

		GDLog.log(16, "GDActivityUtils::checkAndLaunchMainActivityIfRequired");

		Context context = AppContextManager.getInstance().getContext();

		// Without an application context there is nothing to launch from, so the method returns
		// quietly.
		if (context == null) {
			return;
		}

		int numActivities = ActivityTracker.getInstance().getActivityCount();
		GDLog.log(16, "GDActivityUtils::checkAndLaunchMainActivityIfRequired, numActivities = " + numActivities);

		// The method relaunches only when the tracker counts zero live activities. Any open
		// activity means the app already has UI showing.
		if (numActivities != 0) {
			return;
		}

		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// REORDER_TO_FRONT brings an existing instance of the launcher activity forward instead of
		// stacking a second copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		GDLog.log(16, "GDActivityUtils::checkAndLaunchMainActivityIfRequired, start Main Activity " + intent.toString());
		context.startActivity(intent);
	}

	/**
	 * These are the base classes used by isGdActivityByName; a class matches if it is one of them
	 * or a subclass. FragmentActivity is left out so its possible absence can be caught
	 * separately.
	 */
	private static final Class<?>[] activityClasses = new Class[] {
			Activity.class,
			ListActivity.class,
			ExpandableListActivity.class,
			PreferenceActivity.class,
			IccActivity.class,
			GDIccReceivingActivity.class,
	};

	/**
	 * Resolves the class by name and reports whether it derives from a framework base. An unknown
	 * name throws a plain Exception carrying that name instead of returning false.
	 */
	public static boolean isGdActivityByName(final String activityName) throws Exception {
		final Class<?> cls;
		try{
            cls = Class.forName(activityName);
		} catch (ClassNotFoundException e) {
            throw new Exception("checkAndroidManifest: an Activity that apparently has no class: " + activityName);
        }

		boolean ret = false;

		// The loop stops at the first base class that matches.
		for (Class<?> c : activityClasses) {
			if (c.isAssignableFrom(cls)) {
				ret = true;
				break;
			}
		}

		// FragmentActivity may be missing at runtime when the support library is absent
		try {
			if (FragmentActivity.class.isAssignableFrom(cls))
				ret = true;
		}
		catch (NoClassDefFoundError er)
		{}
		GDLog.log(16, "GDActivityUtils::checkIsGDActivtiy activity name =" + activityName + " ret = " + ret);

		return ret;
	}

	public static void updateSecureFlag(android.app.Activity activity) {
		Window window = activity.getWindow();

		if (window != null) {
			// The flag is added when capture is disabled and cleared otherwise, so calling this
			// again after the policy changes brings the window into line in both directions.
			if (GDDLPControl.getInstance().isScreenCaptureDisabled()) {
				window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
			} else {
				window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
			}
		}
	}

	/**
	 * Applies the same membership test as isGdActivityByName, but to an instance, so no class
	 * lookup or exception is involved; the two lists must be kept in step.
	 */
	public static boolean isGdActivity(android.app.Activity activity) {
		boolean r = (activity instanceof Activity)
				|| (activity instanceof ExpandableListActivity)
				|| (activity instanceof ListActivity)
				|| (activity instanceof PreferenceActivity)
				|| (activity instanceof IccActivity)
				|| (activity instanceof GDIccReceivingActivity);

		// FragmentActivity may be missing at runtime when the support library is absent
		try{
			// The OR-assignment keeps a true result from the earlier checks.
			r |= (activity instanceof FragmentActivity);
		}catch (NoClassDefFoundError e){

		}

		return r;
	}

	public static boolean isInternalActivity(android.app.Activity activity) {
		return (activity instanceof GDInternalActivity);
	}

	public static boolean isStateListener(android.app.Activity activity) {
		return (activity instanceof GDStateListener);
	}
}
