package com.lanvino.common.controller.provisioning;

import android.content.Context;

/**
 * Actions of the provisioning controller: logging in to the provisioning server, which hands out
 * the user's settings and accounts, logging out, and what the onboarding web pages keep (cookies,
 * onboarding data, the local page names).
 */
public interface IProvisioningCtrlActions {
	EProvisioningLoginState getLoginState();
	void logIn(String username, String password, String serverUrl, boolean reportErrors);
	void logInPush();
	void logOut();
	String getSavedCookies();
	void saveAllCookies(String savedCookiesFilename, Context context);
	boolean revertCookies(String allCookies, Context context);
	void removeAllCookies();
	void saveCcsOnboardingData(String key, String value);
	String getCcsOnboardingData(String key);
	String getCcsOnboardingURL();
	String getLocalConnectingPageName();
	String getLocalFailedToConnectPageName();
}
