package com.lanvino.common.controller.license;

interface ILicenseValidatorListener
{
	/**
	 * On the main thread; response is null for a cancelled validation.
	 */
	void onLicenseValidationFinished( LicenseResponse response );
}
