/*
 * Connects the license screens to the license controller. Queries and validation requests are
 * forwarded to the license controller, while the UI state (mState) records whether a base or G729
 * key is being verified. When the controller reports a result, the state returns to eIdle and the
 * result is passed on to the UI observers. The rest maps license types and verification errors to
 * display text, settings-stored purchase links and the current connection type. The license
 * controller is looked up once in the constructor, and its references are cleared in
 * onRCShuttingDown.
 */
package com.lanvino.voip.uicontroller.license;

import android.content.res.Resources;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.license.ILicenseCtrlObserver;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.R;

public class LicenseUiCtrl extends SpecUICtrl<ILicenseUiCtrlObserver, ILicenseUiCtrlActions, ILicenseUiCtrlActions.ELicenseUiCtrlState>
        implements ILicenseCtrlObserver,
        IUIBaseType.License, ILicenseUiCtrlActions
{
    /**
     * Real controller whose events give access to the license and network controllers; it is set
     * to null on shutdown.
     */
    private IRealCtrlBase<IControllerObserver, IController> mCtrl;

    private IUIController mUiCtrl;
    /**
     * The license controller's actions, fetched once at construction so that each forwarding call
     * needs no lookup.
     */
    private ILicenseCtrlActions mLicenseController;

    public LicenseUiCtrl(final IUIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> ctrl)
    {
        super();

        // Starts idle, because no key is being verified until validateLicense is called.
        mState = ELicenseUiCtrlState.eIdle;
        mCtrl = ctrl;
        mUiCtrl = uiCtrl;

        // The license controller's events object is cast to ILicenseCtrlActions, so construction
        // throws a ClassCastException if it does not implement that interface.
        mLicenseController = ( ILicenseCtrlActions ) mCtrl.getEvents().getLicenseCtrl().getEvents();
        // Registers this object on the license controller's observable so that controller can call
        // back into it, including with the verification result that resets mState.
        mCtrl.getEvents().getLicenseCtrl().getObservable().attachObserver( this );
    }

    @Override
    public ILicenseUiCtrlActions getUICtrlEvents()
    {
        return this;
    }

    @Override
    public void onUiCtrlShutDown()
    {
    }

    /**
     * Drops both references to the real-controller side; the license methods here dereference
     * mLicenseController, so they need to run before this call.
     */
    @Override
    public void onRCShuttingDown( IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrlBase )
    {
        mCtrl = null;

        mLicenseController = null;
    }

    @Override
    public boolean isLicensed(ELicenseType type)
    {
        return mLicenseController.isLicensed(type);
    }

    @Override
    public void validateLicense(ELicenseType type, String key)
    {
        // The state is set before the request goes out, so it already shows eVerifyingBaseLicense
        // or eVerifyingG729License even if the result arrives during the call; for other types
        // getVerifyingUiState yields null.
        mState = getVerifyingUiState(type);

        mLicenseController.validateLicense(type, key);
    }

    @Override
    public void cancelValidation(ELicenseType type)
    {
        // The state goes idle at once rather than waiting for any result from the controller.
        mState = ELicenseUiCtrlState.eIdle;

        mLicenseController.cancelValidation(type);
    }

    @Override
    public void onRequestedLicenseVerified1(ELicenseType type, boolean bApproved, String reasonIfNotApproved, ELicenseVerificationError error) {
        Log.e("onRequestedLicenseVerified1");

        // Reset before notifying, so an observer that reads the state while handling the result
        // sees eIdle, not a verifying state.
        mState = ELicenseUiCtrlState.eIdle;

        fireOnRequestedLicenseVerified2(type, bApproved, reasonIfNotApproved, error);
    }

    private void fireOnRequestedLicenseVerified2( final ELicenseType eLicenseType,
                                                  final boolean bApproved,
                                                  final String reasonIfNotApproved,
                                                  final ELicenseVerificationError error)
    {
        // Wraps the call in an INotificationAction that notifyObserver applies to the UI
        // observers; the parameters are final so the anonymous class can capture them.
        notifyObserver( new INotificationAction<ILicenseUiCtrlObserver>()
        {
            @Override
            public void execute( ILicenseUiCtrlObserver observer )
            {
                observer.onRequestedLicenseVerified2(eLicenseType, bApproved, reasonIfNotApproved, error);
            }
        } );
    }

    @Override
    public void onLicenseNotAllowed() {
        // A license that is not allowed leads to unregisterAllAccounts being called on the
        // accounts UI controller's events.
        mUiCtrl.getAccountsUICBase().getUICtrlEvents().unregisterAllAccounts();
    }

    @Override
    public String getLicenseVerificationErrorMessage(ELicenseVerificationError error) {
        // Each error value maps to its own string resource, checked in order through a ternary
        // chain, and even eNone has a message. An unlisted value or null falls through to null, so
        // callers have to handle a null message.
        Resources resources = mUiCtrl.getContext().getResources();

        return error == ELicenseVerificationError.eNone ? resources.getString(R.string.tLicErr_None) :
                error == ELicenseVerificationError.eTimedout ? resources.getString(R.string.tLicErr_Timedout) :
                error == ELicenseVerificationError.eEmptyResponse ? resources.getString(R.string.tLicErr_EmptyResponse) :
                error == ELicenseVerificationError.eInvalidSigner ? resources.getString(R.string.tLicErr_InvalidSigner) :
                error == ELicenseVerificationError.eCannotLoadUrl ? resources.getString(R.string.tLicErr_CannotLoadUrl) :
                error == ELicenseVerificationError.eBadServerCertificate ? resources.getString(R.string.tLicErr_BadServerCertificate) :
                error == ELicenseVerificationError.eInternalError ? resources.getString(R.string.tLicErr_InternalError) :
                error == ELicenseVerificationError.eResponseException ? resources.getString(R.string.tLicErr_ResponseException) :
                error == ELicenseVerificationError.eResponseLicenseException ? resources.getString(R.string.tLicErr_ResponseLicenseException) :
                error == ELicenseVerificationError.eResponseLicenseRequestException ? resources.getString(R.string.tLicErr_ResponseLicenseRequestException) :
                error == ELicenseVerificationError.eResponseLicenseBrandNotFoundException ? resources.getString(R.string.tLicErr_ResponseLicenseBrandNotFoundException) :
                error == ELicenseVerificationError.eResponseLicenseNotFountException ? resources.getString(R.string.tLicErr_ResponseLicenseNotFountException) :
                error == ELicenseVerificationError.eResponseLicenseNoneForBrandException ? resources.getString(R.string.tLicErr_ResponseLicenseNoneForBrandException) :
                error == ELicenseVerificationError.eResponseLicenseNoneAvailableException ? resources.getString(R.string.tLicErr_ResponseLicenseNoneAvailableException) :
                error == ELicenseVerificationError.eResponseLicenseRevokedException ? resources.getString(R.string.tLicErr_ResponseLicenseRevokedException) :
                error == ELicenseVerificationError.eResponseLicenseCertificateException ? resources.getString(R.string.tLicErr_ResponseLicenseCertificateException) :
                error == ELicenseVerificationError.eResponseLicenseConstraintException ? resources.getString(R.string.tLicErr_ResponseLicenseConstraintException) :
                error == ELicenseVerificationError.eResponseLicenseIpBlacklistException ? resources.getString(R.string.tLicErr_ResponseLicenseIpBlacklistException) :
                error == ELicenseVerificationError.eResponseLicenseExpiredException ? resources.getString(R.string.tLicErr_ResponseLicenseExpiredException) :
                error == ELicenseVerificationError.eResponseLicenseTemporaryBlacklistException ? resources.getString(R.string.tLicErr_ResponseLicenseTemporaryBlacklistException) :
                error == ELicenseVerificationError.eResponseLicensePermanentBlacklistException ? resources.getString(R.string.tLicErr_ResponseLicensePermanentBlacklistException) :
                error == ELicenseVerificationError.eUnknownError ? resources.getString(R.string.tLicErr_UnknownError) :
                null;
    }

    @Override
    public INetworkCtrlObserver.EConnType getConnectionType()
    {
        INetworkCtrlObserver.EConnType result;

        // If either the network controller or its events object is missing, the gap is logged and
        // EConnType.None is reported instead of throwing.
        IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> networkCtrl = mCtrl.getEvents().getNetworkCtrl();
        if( networkCtrl != null )
        {
            INetworkCtrlEvents networkCtrlImpl = networkCtrl.getEvents();
            if( networkCtrlImpl != null )
                result = networkCtrlImpl.getConnectionStatus();
            else
            {
                Log.e("LicenseUiCtrl", "Network controller's INetworkCtrlEvents is not present!");
                result = INetworkCtrlObserver.EConnType.None;
            }

        }
        else
        {
            Log.e("LicenseUiCtrl", "Network controller is not present!");
            result = INetworkCtrlObserver.EConnType.None;
        }

        return result;
    }

    @Override
    public ILicenseUiCtrlActions.ELicenseUiCtrlState getVerifyingUiState(ELicenseType type)
    {
        ILicenseUiCtrlActions.ELicenseUiCtrlState result;

        // Only eBaseLicense and eG729License have a verifying state; every other type maps to
        // null.
        if( type == ELicenseType.eBaseLicense)
            result = ILicenseUiCtrlActions.ELicenseUiCtrlState.eVerifyingBaseLicense;
        else if( type == ELicenseType.eG729License)
            result = ILicenseUiCtrlActions.ELicenseUiCtrlState.eVerifyingG729License;
        else
            result = null;

        return result;
    }

    @Override
    public String getStringOnTheTop(ELicenseType type) {
        String result;

        // Same two-way split as getVerifyingUiState: a localized prompt for base or G729 keys, and
        // null otherwise.
        if( type == ELicenseType.eBaseLicense)
            result = LocalString.getStr(R.string.tEnterBaseLicenceKey);
        else if( type == ELicenseType.eG729License)
            result = LocalString.getStr(R.string.tEnterG729LicenceKey);
        else
            result = null;

        return result;
    }

    @Override
    public String getPurchaseLink(ELicenseType type) {
        String result;

        // Purchase links come from settings, read through the settings UI controller's events cast
        // to ISettingsUiCtrlActions. The base and G729 types use different ESetting keys, and
        // other types give null.
        if( type == ELicenseType.eBaseLicense)
            result = ((ISettingsUiCtrlActions) mUiCtrl.getSettingsUICBase().getUICtrlEvents()).getStr(ESetting.BaseLicensePurchaseLink);
        else if( type == ELicenseType.eG729License)
            result = ((ISettingsUiCtrlActions) mUiCtrl.getSettingsUICBase().getUICtrlEvents()).getStr(ESetting.G729LicensePurchaseLink);
        else
            result = null;

        return result;
    }
}
