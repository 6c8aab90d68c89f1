package com.lanvino.voip.uicontroller.e911;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the E911 address UI controller.
 */
public interface IE911AddressManagementUICtrlObserver extends IUICtrlObserver {
	void onE911AddressUpdated();
}
