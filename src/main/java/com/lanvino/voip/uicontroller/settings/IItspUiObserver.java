package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.controller.settings.itsp.EItspResult;

/**
 * Observer of the ITSP provisioning result.
 */
public interface IItspUiObserver extends ISettingsUiCtrlObserver {
	void onItspResult(EItspResult result);
}
