/*
 * Stand-in for the HockeySDK crash reporting (not served): what the application adds to a crash
 * report and whether reports go without asking.
 */
package net.hockeyapp.android;

public abstract class CrashManagerListener {
	public String getDescription() {
		return null;
	}

	public boolean shouldAutoUploadCrashes() {
		return false;
	}
}
