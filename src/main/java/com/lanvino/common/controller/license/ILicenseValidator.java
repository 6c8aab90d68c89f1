package com.lanvino.common.controller.license;

import com.lanvino.common.controller.license.xml.element.LicenseRequest;

/**
 * Validates a licence request against the licence server at serverUrl, filling in and returning
 * response. Called off the main thread.
 */
interface ILicenseValidator
{
	LicenseResponse validateLicense( ELicenseType type, LicenseRequest request, LicenseResponse response, String serverUrl );
}
