package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Common parent of the settings UI controller's observers.
 */
public interface ISettingsUiCtrlObserver extends IUICtrlObserver {

}
