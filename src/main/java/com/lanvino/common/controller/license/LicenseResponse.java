/*
 * Carries the outcome of one license request: the HTTP status, the parsed client license or error,
 * the license type it was for, and an internal status.
 */
package com.lanvino.common.controller.license;

import com.lanvino.common.controller.license.xml.element.ClientLicense;
import com.lanvino.common.controller.license.xml.element.Error;

public class LicenseResponse
{

	private int _httpResponseCode;
	private ClientLicense _clientLicense = null;
	private Error _error = null;
	private ELicenseType _licenseType = null;
	/**
	 * Defaults to eInternalOk, so a response counts as fine internally unless a caller sets
	 * another status; license and error stay null until set.
	 */
	private LicenseServer.EInternalStatus _internalStatus  = LicenseServer.EInternalStatus.eInternalOk;

	public int getHttpResponseCode()
	{
		return _httpResponseCode;
	}
	public void setHttpResponseCode( int httpResponseCode)
	{
		_httpResponseCode = httpResponseCode;
	}
	public ClientLicense getClientLicense()
	{
		return _clientLicense;
	}
	public void setClientLicense( ClientLicense clientLicense)
	{
		_clientLicense = clientLicense;
	}
	public Error getError()
	{
		return _error;
	}
	public void setError(Error error)
	{
		_error = error;
	}
	public ELicenseType getLicenseType()
	{
		return _licenseType;
	}
	public void setLicenseType( ELicenseType licenseType)
	{
		_licenseType = licenseType;
	}
	public LicenseServer.EInternalStatus getInternalStatus()
	{
		return _internalStatus;
	}
	/**
	 * Returns this so a caller can set the status and return the response in one expression.
	 */
	public LicenseResponse setInternalStatus( LicenseServer.EInternalStatus internalStatus )
	{
		_internalStatus = internalStatus;
		return this;
	}
}
