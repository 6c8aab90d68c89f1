/*
 * Holds the four arguments of one licence validation: the licence type, the request to send, the
 * response to fill and the server URL. It is package-private, and the constructor stores each
 * value as given, with no checks.
 */
package com.lanvino.common.controller.license;

import com.lanvino.common.controller.license.xml.element.LicenseRequest;

/**
 * What LicenseHelper hands to the validator.
 */
class LicenseRequestParams
{
	ELicenseType mLicenseType;
	LicenseRequest mLicenseRequest;
	LicenseResponse mLicenseResponse;
	String mCpLicenseServerUrl;

	LicenseRequestParams( ELicenseType licenseType, LicenseRequest licenseRequest, LicenseResponse licenseResponse, String cpLicenseServerUrl )
	{
		mLicenseType = licenseType;
		mLicenseRequest = licenseRequest;
		mLicenseResponse = licenseResponse;
		mCpLicenseServerUrl = cpLicenseServerUrl;
	}
}
