/*
 * Defines the states a license type can be in. Each state carries two flags: whether the last
 * check succeeded and whether the type counts as licensed. fromInt maps a stored ordinal back to a
 * state.
 */
package com.lanvino.common.controller.license;

import com.lanvino.common.util.Log;

public enum ELicenseState {

	eNotLicensed( false, false ),
	eLicensedPreviousAttemptSuccessful( true, true ),
	/**
	 * A failed check leaves the type licensed; isLicensed still returns true here.
	 */
	eLicensedPreviousAttemptNotSuccessful( false, true ),
	eLicenseExpired( false, false );

	private boolean mPreviousLicenseCheckWasSuccessful = false;
	private boolean mbIsLicensed = false;

	private ELicenseState( boolean previousLicenseCheckWasSuccessful, boolean bGotLicense )
	{
		mPreviousLicenseCheckWasSuccessful = previousLicenseCheckWasSuccessful;
		mbIsLicensed = bGotLicense;
	}

	public boolean getPreviousLicenseCheckWasSuccessful( )
	{
		return mPreviousLicenseCheckWasSuccessful;
	}

	public  boolean isLicensed()
	{
		return mbIsLicensed;
	}

	/**
	 * Matches by declaration order, so reordering constants changes what stored ints map to; any
	 * other value, such as 4 or -1, is logged and gives null.
	 */
	static ELicenseState fromInt( int i )
	{
		for( ELicenseState control : values() )
		{
			if( i == control.ordinal() )
				return control;
		}

		Log.e( "ELicenseState", "It is not possible to got LicenseControllerState from specified int, i="+i  );
		return null;
	}
};
