/*
 * Keeps at most one background validation per ELicenseType in mValidations. validateLicense
 * cancels any earlier validation of that type and builds a LicenseRequest from the key, the brand
 * and every account. It then starts a LicenseHelper, whose finish callback removes the entry,
 * stamps and updates the type's licence state, and reports the approval with an
 * ELicenseVerificationError. In market builds isLicensed defers wholly to the market controller.
 * shutDown cancels every validation still running.
 */
package com.lanvino.common.controller.license;

import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.license.aml.AmlLicenseContoller;
import com.lanvino.common.controller.license.aml.IAmlLicenceObserver;
import com.lanvino.common.controller.license.xml.element.LicenseRequest;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LicenseTracking;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * The licence controller. The build's base licence (LicenseUtil.getAppBaseLicenseType) decides
 * what it checks: a market build asks the market (AmlLicenseContoller) and passes its "don't
 * allow" on to the observers; a key-licensed build holds a licence only once the licence server
 * approved an entered key; free and trial builds need no base licence key. Keys are validated in
 * the background (LicenseHelper) and the result comes to onRequestedLicenseVerified1.
 */
public class LicenseController extends RCtrlBase<ILicenseCtrlObserver, ILicenseCtrlActions>
		implements ILicenseCtrlActions, ILicenseValidatorListener, IAmlLicenceObserver
{
	private final IController mController;
	private final ISettingsCtrlActions mSettings;
	private final EBaseLicenseType mBaseLicenseType;
	private final ILicenseValidator mLicenseValidator = new LicenseServer();
	/**
	 * An entry leaves on cancel, on finish and on shutDown.
	 */
	private final EnumMap<ELicenseType, LicenseHelper> mValidations = new EnumMap<ELicenseType, LicenseHelper>( ELicenseType.class );
	/**
	 * Set only in market builds, and whether it is set decides how isLicensed answers.
	 */
	private AmlLicenseContoller mMarketLicenseCtrl;
	/**
	 * Empty until setUserPortionAor is called; it goes into each request.
	 */
	private String mUserPortionAor = "";

	public LicenseController( IController controller )
	{
		mController = controller;
		mSettings = controller.getSettingsCtrl().getEvents();
		mBaseLicenseType = LicenseUtil.getAppBaseLicenseType();
		Log.d( "lcn", "base licence type " + mBaseLicenseType );
		if( mBaseLicenseType == EBaseLicenseType.eAndroidMarket )
			mMarketLicenseCtrl = new AmlLicenseContoller( controller.getContext(), this, mSettings );
	}

	@Override
	public ILicenseCtrlActions getEvents()
	{
		return this;
	}

	@Override
	public void shutDown()
	{
		for( LicenseHelper validation : mValidations.values() )
			validation.cancel( true );
		mValidations.clear();
		if( mMarketLicenseCtrl != null )
			mMarketLicenseCtrl.shutDown();
	}

	@Override
	public boolean isLicensed( ELicenseType type )
	{
		// Market builds answer every type, the base licence included, from the market controller.
		if( mMarketLicenseCtrl != null )
			return mMarketLicenseCtrl.isLicensed( type );
		// Free and trial builds count the base licence as held; only key-licensed builds check it,
		// like every other type, through the type's own state.
		if( type == ELicenseType.eBaseLicense && mBaseLicenseType != EBaseLicenseType.eCounterpath )
			return true;
		return type.isLicensed();
	}

	@Override
	public void validateLicense( ELicenseType type, String licenseKey )
	{
		// Runs even when the new key is empty, so validateLicense(type, "") also aborts a running
		// check.
		cancelValidation( type );
		if( TextUtils.isEmpty( licenseKey ) )
		{
			// An empty or null key is refused at once, with no server call and no change to the
			// stored key.
			fireOnRequestedLicenseVerified1( type, false, null, ELicenseVerificationError.eResponseLicenseRequestException );
			return;
		}
		// Stored before any answer, so the entered key is kept even if the server refuses it.
		type.setEnteredKey( licenseKey );

		List<LicenseRequest.AccountInfo> accounts = new ArrayList<LicenseRequest.AccountInfo>();
		for( Account account : mController.getAccountsCtrl().getEvents().getAccounts() )
		{
			// Each account becomes a SIP or XMPP entry with its state and user@domain; any type
			// other than Sip counts as XMPP.
			accounts.add( new LicenseRequest.AccountInfo( account.getType() == EAccountType.Sip ? "SIP" : "XMPP",
					account.isEnabled() ? "Enabled" : "Disabled", account.getUserName() + "@" + account.getDomain() ) );
		}
		LicenseRequest request = LicenseTracking.newRequest( mUserPortionAor, licenseKey, type.getBrand( mSettings ), accounts );

		LicenseHelper validation = new LicenseHelper( mLicenseValidator, this );
		mValidations.put( type, validation );
		// The server URL is read on every call, so a changed setting takes effect on the next
		// validation.
		validation.execute( new LicenseRequestParams( type, request, new LicenseResponse(), mSettings.getStr( ESetting.CpLicenseServerUrl ) ) );
	}

	@Override
	public void cancelValidation( ELicenseType type )
	{
		LicenseHelper validation = mValidations.remove( type );
		if( validation != null )
			validation.cancel( true );
	}

	@Override
	public void onLicenseValidationFinished( LicenseResponse response )
	{
		// A cancelled validation reports null and changes nothing here, because cancelValidation
		// or shutDown already removed its entry.
		if( response == null )
			return;
		ELicenseType type = response.getLicenseType();
		mValidations.remove( type );

		// Approval means only that a client licence is present; a response without one is a
		// refusal.
		boolean approved = response.getClientLicense() != null;
		// The time is stored in seconds, not milliseconds, and is stamped for refusals too.
		type.setTimeOfLastLicCheck( System.currentTimeMillis() / 1000 );
		if( approved )
			type.extractDataFromClientLicense( response.getClientLicense() );
		type.updateCurrentLicenseState( approved );
		Log.d( "lcn", type + " verified: " + approved + ", state " + type.getCurrentLicenseState() );

		// reason is null whenever the response carries no error object.
		String reason = response.getError() == null ? null : response.getError().getMessage();
		// of gives eNone on approval; otherwise the internal status, if it is not OK; otherwise
		// the server error's type.
		fireOnRequestedLicenseVerified1( type, approved, reason, ELicenseVerificationError.of( response ) );
	}

	@Override
	public void onDontAllow()
	{
		notifyObserver( new INotificationAction<ILicenseCtrlObserver>()
		{
			@Override
			public void execute( ILicenseCtrlObserver observer )
			{
				observer.onLicenseNotAllowed();
			}
		} );
	}

	private void fireOnRequestedLicenseVerified1( final ELicenseType type, final boolean approved, final String reason, final ELicenseVerificationError error )
	{
		notifyObserver( new INotificationAction<ILicenseCtrlObserver>()
		{
			@Override
			public void execute( ILicenseCtrlObserver observer )
			{
				observer.onRequestedLicenseVerified1( type, approved, reason, error );
			}
		} );
	}

	@Override
	public void setUserPortionAor( String aor )
	{
		mUserPortionAor = aor;
	}

	@Override
	public void setMaximumSubscribers( int count )
	{
		// not part of the licence request
	}

	@Override
	public void setKeySourceUrl( String url )
	{
		// keys are entered by the user
	}
}
