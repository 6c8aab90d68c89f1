package com.lanvino.voip.uicontroller.license;

import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the licence UI controller: the result of a requested licence verification.
 */
public interface ILicenseUiCtrlObserver extends IUICtrlObserver {
	void onRequestedLicenseVerified2(ELicenseType type, boolean approved, String reasonIfNotApproved, ELicenseVerificationError error);
}
