/*
 * Lets the E911 address screen read the formatted address, request it again and report each web
 * page that finished loading.
 */
package com.lanvino.voip.uicontroller.e911;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * Actions of the E911 address UI controller.
 */
public interface IE911AddressManagementUICtrlActions extends IUICtrlEvents {
	public enum E911AddressManagementUiState implements IUIStateEnum {
	}

	String getFormattedE911Address();

	void requestE911Address();

	void webViewFinishedLoading(String aPageURL, String aPageTitle);
}
