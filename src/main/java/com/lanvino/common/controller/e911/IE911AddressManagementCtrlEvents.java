package com.lanvino.common.controller.e911;

/**
 * The subscriber's E911 address on the carrier's web portal.
 */
public interface IE911AddressManagementCtrlEvents {
	String getFormattedE911Address();
	void requestE911Address();
	void webViewFinishedLoading(String pageUrl, String pageTitle);
}
