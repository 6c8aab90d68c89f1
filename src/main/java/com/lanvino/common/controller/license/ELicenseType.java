/*
 * Holds mutable license data for the base and G729 licenses: the current state, refresh timings,
 * expiry and the key the user entered. Enum constants are single instances, so these fields are
 * state shared across the process. extractDataFromClientLicense loads timings and expiry from a
 * server license. updateCurrentLicenseState then moves the state after each request, comparing the
 * stored check time with the expiry.
 */
package com.lanvino.common.controller.license;

import com.lanvino.common.controller.license.xml.element.ClientLicense;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.util.Log;

public enum ELicenseType
{
	eBaseLicense,
	eG729License;

	private long mTimeOfLastLicCheckInSec;
	private long mInitialCheckDelayInSec;
	private long mExpireTimeInSec;
	private long mMinimumCheckIntervalInSec;
	private long mCheckIntervalRangePercent;

	/**
	 * Starts unlicensed and stays so until a successful request or setCurrentLicenseState changes
	 * it.
	 */
	private ELicenseState mCurrentLicenseState = ELicenseState.eNotLicensed;

	private String mEnteredKey = "";

	public boolean isLicensed()
	{
		return mCurrentLicenseState.isLicensed();
	}

	void setCurrentLicenseState( ELicenseState licenseState )
	{
		mCurrentLicenseState = licenseState;
	}

	ELicenseState getCurrentLicenseState( )
	{
		return mCurrentLicenseState;
	}

	/**
	 * Reads the brand setting for this constant; null comes back only for a constant with no
	 * branch here.
	 */
	String getBrand( ISettings<ESetting> settings  )
	{
		String ret = null;
		if( this == eBaseLicense )
		{
			ret = settings.getStr( ESetting.BaseLicenseBrand );
		}
		else if( this == eG729License )
		{
			ret = settings.getStr( ESetting.G729LicenseBrand );
		}

		return ret;
	}

	/**
	 * Success always gives eLicensedPreviousAttemptSuccessful. A failure while licensed expires
	 * the license only when the last check time is past the expiry: check time 1000 with expiry
	 * 900 gives eLicenseExpired, while 800 gives eLicensedPreviousAttemptNotSuccessful. Unlicensed
	 * and expired states are left unchanged.
	 */
	void updateCurrentLicenseState( boolean lastLicenseRequestWasSuccessful )
	{
		if( lastLicenseRequestWasSuccessful )
		{
			mCurrentLicenseState = ELicenseState.eLicensedPreviousAttemptSuccessful;
		}
		else
		{
			switch( mCurrentLicenseState )
			{
			case eLicensedPreviousAttemptSuccessful:
			case eLicensedPreviousAttemptNotSuccessful:
				// Uses the time set by setTimeOfLastLicCheck, so that must be set before this call
				// to compare against the current check.
				if( mTimeOfLastLicCheckInSec > mExpireTimeInSec )
				{
					mCurrentLicenseState = ELicenseState.eLicenseExpired;
				}
				else
				{
					mCurrentLicenseState = ELicenseState.eLicensedPreviousAttemptNotSuccessful;
				}
				break;

			case eNotLicensed:
			case eLicenseExpired:
				break;

			default:
				Log.e( "unexpected license state, mCurrentLicenseState="+mCurrentLicenseState  );
				break;
			}
		}
	}

	void setTimeOfLastLicCheck( long lastLicCheck )
	{
		mTimeOfLastLicCheckInSec = lastLicCheck;
	}

	long getTimeOfLastLicCheck( )
	{
		return mTimeOfLastLicCheckInSec;
	}

	void setInitialCheckDelay(long initialCheckDelayInSec)
	{
		mInitialCheckDelayInSec = initialCheckDelayInSec;
	}

	long getInitialCheckDelay( )
	{
		return mInitialCheckDelayInSec;
	}

	void setMinimumCheckInterval(long minimumCheckIntervalInSec)
	{
		mMinimumCheckIntervalInSec = minimumCheckIntervalInSec;
	}

	long getMinimumCheckIntervalInSec( )
	{
		return mMinimumCheckIntervalInSec;
	}

	void setCheckIntervalRangePercent(long checkIntervalRangePercent)
	{
		mCheckIntervalRangePercent = checkIntervalRangePercent;
	}

	long getCheckIntervalRangePercent( )
	{
		return mCheckIntervalRangePercent;
	}

	void setExpireTime(long expireTimeInSec)
	{
		mExpireTimeInSec = expireTimeInSec;
	}

	long getExpireTime( )
	{
		return mExpireTimeInSec;
	}

	void setEnteredKey( String enteredKey )
	{
		mEnteredKey = enteredKey;
	}

	String getEnteredKey( )
	{
		return mEnteredKey;
	}

	/**
	 * Reads the refresh element three times, so a license without one throws NullPointerException
	 * before any value is stored.
	 */
	void extractDataFromClientLicense( ClientLicense license )
	{
		setCheckIntervalRangePercent( license.getRefresh().getCheckIntervalRangePercent() );
		setInitialCheckDelay( license.getRefresh().getInitialCheckDelaySeconds() );
		setMinimumCheckInterval( license.getRefresh().getMinimumCheckIntervalSeconds() );
		setExpireTime( license.getExpires() );
	}


};
