/*
 * Starts the SIP stack from the controller, settings and accounts controllers, where init may
 * throw StackInitException, exposes its call and sound managers, and stops it through shutdown.
 */
package com.lanvino.common.suainterface;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;

/**
 * The SIP stack with its managers.
 */
public interface ISipStackManager {
	void init(IController controller, ISettingsCtrlActions settingsCtrl, IAccountsCtrlActions accountCtrl) throws StackInitException;
	boolean shutdown();
	ICallManager getCallManger();
	SoundManager getSoundMgr();
}
