/*
 * Stand-in for the HockeySDK update manager (not served), whose update server cannot be had: no
 * update is ever offered.
 */
package net.hockeyapp.android;

import android.app.Activity;

public class UpdateManager {
	public static void register(Activity activity, String appIdentifier) {
	}

	public static void unregister() {
	}
}
