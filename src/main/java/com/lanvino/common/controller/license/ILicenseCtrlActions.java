package com.lanvino.common.controller.license;

/**
 * Actions of the licence controller: whether a licence is held, and the validation of an entered
 * licence key, whose result comes to ILicenseCtrlObserver.onRequestedLicenseVerified1.
 */
public interface ILicenseCtrlActions
{
	boolean isLicensed( ELicenseType type );
	void validateLicense( ELicenseType type, String licenseKey );
	void cancelValidation( ELicenseType type );
	void setUserPortionAor( String aor );
	void setMaximumSubscribers( int count );
	void setKeySourceUrl( String url );
}
