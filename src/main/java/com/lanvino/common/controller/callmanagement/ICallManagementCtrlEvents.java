package com.lanvino.common.controller.callmanagement;

/**
 * Call management on the carrier's web portal: its pages and whether a call rule is active.
 */
public interface ICallManagementCtrlEvents {
	Iterable<CallManagementItem> getItems();
	boolean hasActiveRule();
	void webViewFinishedLoading(String currentUrl, String pageTitle);
	void requestActiveRule();
	void refreshBlockedNumberWebView();
}
