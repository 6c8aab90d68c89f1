package com.lanvino.voip.uicontroller.callmanagement;

import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * Actions of the call management UI controller: the web page item shown and the active forwarding rule.
 */
public interface ICallManagementUICtrlActions extends IUICtrlEvents {
	public enum ECallManagementUIState implements IUIStateEnum {
	}

	CallManagementItem getItem(String name);

	boolean hasActiveRule();

	void webViewFinishedLoading(String currentUrl, String pageTitle);

	void requestActiveRule();

	CallManagementItem getCallManagementItem();

	void setCallManagementItem(CallManagementItem item);
}
