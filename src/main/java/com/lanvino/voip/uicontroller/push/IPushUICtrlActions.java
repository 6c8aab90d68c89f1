/*
 * Declares push registration: storing and reading a GCM registration id per login id, registering
 * with the push server, optionally forced, and preparing app shutdown.
 */
package com.lanvino.voip.uicontroller.push;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * Actions of the push UI controller.
 */
public interface IPushUICtrlActions extends IUICtrlEvents {
	public enum EPushUIState implements IUIStateEnum {
	}

	void saveGcmRegistrationId(String gcmRegistrationId, int loginID);

	String getGcmRegistrationId(int loginId);

	void registerToPushServer(boolean force);

	void prepareAppShutdown();
}
