/*
 * Operations offered by the push controller: keeping the GCM registration id per application
 * version, registering at the push server, a push timer, and preparation for shutdown.
 */
package com.lanvino.common.controller.push;

/**
 * Actions of the push controller.
 */
public interface IPushCtrlActions {
	void saveGcmRegistrationId(String gcmRegistrationId, int versionCode);
	String getGcmRegistrationId(int currentAppVersion);
	void registerToPushServer(boolean register);
	void startPushTimer(int delay);
	void cancelPushTimer();
	void enableAccounts(String reason);
	void setIsBackground(boolean isBackground);
	void prepareAppShutdown();
}
