package com.lanvino.common.controller.license;

/**
 * Why a licence verification did not approve the key: a failure on this side (no answer, an empty
 * or unreadable one, a bad certificate) or the licence server's own error, whose type names the
 * constant after "eResponse" (e.g. "LicenseRevokedException").
 */
public enum ELicenseVerificationError
{
	eNone,
	eTimedout,
	eEmptyResponse,
	eInvalidSigner,
	eCannotLoadUrl,
	eBadServerCertificate,
	eInternalError,
	eResponseException,
	eResponseLicenseException,
	eResponseLicenseRequestException,
	eResponseLicenseBrandNotFoundException,
	eResponseLicenseNotFountException,
	eResponseLicenseNoneForBrandException,
	eResponseLicenseNoneAvailableException,
	eResponseLicenseRevokedException,
	eResponseLicenseCertificateException,
	eResponseLicenseConstraintException,
	eResponseLicenseIpBlacklistException,
	eResponseLicenseExpiredException,
	eResponseLicenseTemporaryBlacklistException,
	eResponseLicensePermanentBlacklistException,
	eUnknownError;

	static ELicenseVerificationError of( LicenseResponse response )
	{
		if( response.getClientLicense() != null )
			return eNone;
		if( response.getInternalStatus() != LicenseServer.EInternalStatus.eInternalOk )
			return valueOf( response.getInternalStatus().name() );
		if( response.getError() == null )
			return eUnknownError;
		for( ELicenseVerificationError error : values() )
		{
			if( error.name().equals( "eResponse" + response.getError().getType() ) )
				return error;
		}
		return eResponseException;
	}
}
