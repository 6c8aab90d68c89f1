/*
 * Callbacks that tell call management screens the active rule was updated or that the web view
 * must show an item again.
 */
package com.lanvino.voip.uicontroller.callmanagement;

import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the call management UI controller.
 */
public interface ICallManagementUICtrlObserver extends IUICtrlObserver {
	void onActiveRuleUpdated(boolean isFromTitleHash);
	void onRefreshWebview(CallManagementItem item);
}
