package com.lanvino.common.controller.license;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface ILicenseCtrlObserver extends IRealCtrlObserver
{
	void onRequestedLicenseVerified1( ELicenseType type, boolean bApproved, String reasonIfNotApproved, ELicenseVerificationError error );

	/**
	 * The market licence was refused past the failure threshold.
	 */
	void onLicenseNotAllowed();
}
