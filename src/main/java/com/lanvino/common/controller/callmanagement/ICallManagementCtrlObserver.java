package com.lanvino.common.controller.callmanagement;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface ICallManagementCtrlObserver extends IRealCtrlObserver {
	/**
	 * isFromTitleHash: the state was read from a page title, not asked from the portal.
	 */
	void onActiveRuleUpdated(boolean isFromTitleHash);

	void onRefreshWebView(CallManagementItem item);
}
