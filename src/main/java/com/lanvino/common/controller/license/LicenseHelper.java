/*
 * Runs one license validation off the main thread as an AsyncTask. doInBackground passes the
 * fields of the first request parameter to the validator. onPostExecute then hands the response to
 * the listener on the UI thread.
 */
package com.lanvino.common.controller.license;

import android.os.AsyncTask;

import com.lanvino.common.util.Log;

/**
 * Runs a license validation in the background and reports the result to the listener.
 */
class LicenseHelper extends AsyncTask<LicenseRequestParams, Integer, LicenseResponse>
{
	private ILicenseValidator mLicenseValidator;
	private ILicenseValidatorListener mLicenseValidatorListener;
	public LicenseHelper( ILicenseValidator licenseValidator, ILicenseValidatorListener licenseValidatorListener )
	{
		mLicenseValidator = licenseValidator;

		mLicenseValidatorListener = licenseValidatorListener;
	}

	protected LicenseResponse doInBackground( LicenseRequestParams... licenseRequestParamsArray )
	{
		LicenseResponse response;

		// Only the first element is used; executing with no parameters throws
		// ArrayIndexOutOfBoundsException.
		LicenseRequestParams licenseRequestParams = licenseRequestParamsArray[0];

		response = mLicenseValidator.validateLicense(licenseRequestParams.mLicenseType, licenseRequestParams.mLicenseRequest, licenseRequestParams.mLicenseResponse, licenseRequestParams.mCpLicenseServerUrl);

		return response;
	}

	protected void onPostExecute( LicenseResponse response )
	{
		if( response==null )
		{
			Log.e("lcn", "licenseResponse==null , request is probably cancelled");
		}
		// The listener is called even when the response is null, so it must handle a null
		// argument.
		mLicenseValidatorListener.onLicenseValidationFinished(response);
	}

	protected void onCancelled()
	{
		// Only logs; onPostExecute is not run for a cancelled task, so the listener is not told.
		Log.d("lcn", "LicenseHelper::onCancelled() called, threadId="+Thread.currentThread().getId());
	}
}
