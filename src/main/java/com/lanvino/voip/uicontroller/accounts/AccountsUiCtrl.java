/*
 * Sits between the account screens and the accounts controller, passing most queries and commands
 * straight through to it. Results from create, change, remove and enable get localized error
 * messages. The constructor registers this object as an observer of the accounts controller, and
 * onUiCtrlShutDown removes it. Status, primary-account, voicemail and add/change/delete events are
 * re-broadcast to this controller's own observers. Registration status changes also drive popups,
 * using a failure counter shared by all accounts and a per-account-id map that records whether a
 * failure popup has been shown.
 */
package com.lanvino.voip.uicontroller.accounts;

import android.text.format.DateUtils;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.VisibilitiesHelper;
import com.lanvino.common.suainterface.RegistrationManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.uicontroller.tab.SimpleNotification;
import com.solmetro.gd.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as both the UI controller and its own actions interface, so getUICtrlEvents hands out this
 * same instance.
 */
public class AccountsUiCtrl extends SpecUICtrl<IAccountsUiCtrlObserver, IAccountsUiCtrlActions, IAccountsUiCtrlActions.EAccountsUiCtrlState>
                            implements IAccountsCtrlObserver, IAccountsUiCtrlActions, IUIBaseType.Accounts {

    private IRealCtrlBase<IControllerObserver, IController> mController;
    private IUIController       mUiCtrl;
    private IAccountsCtrlActions    mAccountsCtrl;
    private ISettingsUiCtrlActions  mSettingsUiCtrl;
    /**
     * Counts consecutive RegistrationFailed events that have not yet produced a popup. It is one
     * counter for all accounts, so a failure on one account followed by a failure on another also
     * reaches the threshold. Every status branch other than a counted failure resets it to 0.
     */
    private int failureCounter = 0;
    /**
     * Maps account id to whether a registration-failure popup has been shown since that account
     * was last registered or disabled. It is created lazily on first use, so code reading it must
     * check for null.
     */
    private HashMap<Integer, Boolean> mFailedBefore;
    /**
     * Holds the pending create/edit intent for the account screens; the enum constant itself also
     * carries the account or template.
     */
    private EAccountAction mAccountAction;
    
    public AccountsUiCtrl(IUIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> realCtrl) {
        mUiCtrl = uiCtrl;
        mController = realCtrl;
        // Casts the accounts controller's events object to its actions interface; all forwarding
        // methods below go through this reference.
        mAccountsCtrl = (IAccountsCtrlActions) realCtrl.getEvents().getAccountsCtrl().getEvents();
        mSettingsUiCtrl = uiCtrl.getSettingsUICBase().getUICtrlEvents(); 
        // After this, onAccountStatusChanged and the other observer callbacks start arriving.
        // Detaching in onUiCtrlShutDown keeps the accounts controller from holding this instance
        // afterwards.
        mController.getEvents().getAccountsCtrl().getObservable().attachObserver(this);
    }
    
    /////////////////////////////////////////////////////////////////////////////////////////
    //  Base
    /////////////////////////////////////////////////////////////////////////////////////////    

    @Override
    public IAccountsUiCtrlActions getUICtrlEvents() {
        // This class implements the actions interface itself, so it returns this.
        return this;
    }   

    @Override
    public void onUiCtrlShutDown() {
        mController.getEvents().getAccountsCtrl().getObservable().detachObserver(this);
    }

    @Override 
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {}

    /*************************************************************************************************/
    //RealCtrl methods observer
    /*************************************************************************************************/ 
    @Override    
    public void onAccountStatusChanged(final Account account, EAccountStatus newAccountStatus, int errorCode, String errorMessage) {
        // Observers are notified first, whatever popup logic follows.
        fireOnAccountStatusChanged(account, newAccountStatus, errorCode, errorMessage);

        // this implements the logic for popup messages related to registration failures
        if ((newAccountStatus == EAccountStatus.RegistrationFailed) &&
                (newAccountStatus.getTag() != null) && (account.getSipTransportType() == ESipTransportType.TLS)) {
            // Handled before the ShowRegIssueAlert check, so the TLS certificate dialog appears
            // even when registration alerts are switched off. The status tag is appended as detail
            // text below the localized header.
            StringBuffer buf = new StringBuffer(500)
                    .append(LocalString.getStr(R.string.tTlsCertError))
                    .append("\n\n")
                    .append(newAccountStatus.getTag());
            SimpleNotification interactiveMessage = new SimpleNotification (buf.toString(), LocalString.getStr(R.string.tTlsRegistrationError), -1);
            mUiCtrl.showNotification(R.id.dlgIdTlsCertError, interactiveMessage);
            // we show a dialog and exit.
            failureCounter = 0;
        }
        else if (mSettingsUiCtrl.getBool(ESetting.ShowRegIssueAlert)) {
            // this implements the logic for popup messages related to registration failures
            if (newAccountStatus == EAccountStatus.Disabled) {
                // Disabling clears the account's shown-popup flag, so a later failure can alert
                // again.
                failureCounter = 0;
                if (mFailedBefore == null) {
                    mFailedBefore = new HashMap<Integer, Boolean>();
                } 
                mFailedBefore.remove(account.getId());
                mFailedBefore.put(account.getId(), false);
            }
            else if (newAccountStatus == EAccountStatus.RegistrationFailed) {
                if (mFailedBefore == null) {
                    mFailedBefore = new HashMap<Integer, Boolean>();
                }
                // If a popup was already shown for this account and it has not re-registered
                // since, further failures stay silent and only reset the counter.
                if ( mFailedBefore.get(account.getId()) != null
                        && mFailedBefore.get(account.getId()).booleanValue()) {
                    failureCounter = 0;
                }
                else { 
                    // Example: the first failure takes the counter from 0 to 1 and shows nothing;
                    // a second failure takes it to 2 and crosses the threshold.
                    ++failureCounter;
                    // need to give more number of tries or else wifi connections are not caught
                    if(RegistrationManager.getInstance().checkNetworkConnectivity() == -3) {
                        // When the connectivity check returns -3, the counter is bumped twice, so
                        // a single failure goes from 0 to 2 and triggers the popup at once.
                        ++failureCounter;
                    }
                    // Threshold reached: reset the counter, mark the account as alerted, then
                    // build the message from the localized text plus a formatted timestamp.
                    if (failureCounter > 1) {
                        failureCounter = 0;
                        mFailedBefore.remove(account.getId());
                        mFailedBefore.put(account.getId(), true);
                        StringBuffer buf = new StringBuffer(128);                     
                        // the time display, part of the dialog
                        final int flags = 23;
                        long currentTime = System.currentTimeMillis();
                        // The start and end of the range are the same instant, so this yields a
                        // single current timestamp shown in parentheses after the message.
                        String timeString = DateUtils.formatDateRange(Utils.getContext(), currentTime, currentTime, flags);
                        SimpleNotification interactiveMessage = new SimpleNotification ((buf.append
                                    (LocalString.getStr(R.string.tRegistrationFailed, account.getDisplayName()))).toString() + " (" + timeString + ")", 
                                    LocalString.getStr(R.string.tRegistrationError),
                                    -1);
                        mUiCtrl.showNotification(R.id.dlgIdRegisterStateChange, interactiveMessage);
                        // Brings the main activity forward so the dialog is seen even if the app
                        // is in the background.
                        mUiCtrl.getTabUICBase().getUICtrlEvents().bringMainActToForeground();
                    }
                }
            }
            else if (newAccountStatus == EAccountStatus.Registered) {
                // A successful registration ends any failure streak.
                failureCounter = 0;
                // re-registered
                if (mFailedBefore != null) {
                    // The "re-registered" popup appears only when a failure popup was shown
                    // earlier for this same account id.
                    if ( (mFailedBefore.get(account.getId()) != null)
                            && mFailedBefore.get(account.getId()).booleanValue()) {
                        StringBuffer buf = new StringBuffer(128);                     
                        // the time display, part of the dialog
                        final int flags = 23;
                        long currentTime = System.currentTimeMillis();
                        String timeString = DateUtils.formatDateRange(Utils.getContext(), currentTime, currentTime, flags);
                        SimpleNotification interactiveMessage = new SimpleNotification ((buf.append
                                    (LocalString.getStr(R.string.tRegistrationSucceeded, account.getDisplayName()))).toString() + " (" + timeString + ")", 
                                    LocalString.getStr(R.string.tReRegister),
                                    -1);
                        mUiCtrl.showNotification(R.id.dlgIdRegisterStateChange, interactiveMessage);
                        mUiCtrl.getTabUICBase().getUICtrlEvents().bringMainActToForeground();
                    }

                }
                // After any re-register popup, the flag is reset to false so the next failure
                // streak can alert again.
                if (mFailedBefore == null) {
                    mFailedBefore = new HashMap<Integer, Boolean>();
                } 
                mFailedBefore.remove(account.getId());
                mFailedBefore.put(account.getId(), false);  
            }
            else {
                // Any other status breaks the failure streak.
                failureCounter = 0;
            }
        }
        else {
            // With ShowRegIssueAlert off, no counting takes place.
            failureCounter = 0;
        }
        
    }
    
    @Override
    public void onPrimaryAccountChanged(final Account account) {
        fireOnPrimaryAccountChanged(account);
    }

    @Override
    public void onAccountChangedDeletedOrAdded(final Account account) {
        fireOnAccountChangedDeletedOrAdded(account);
    }

    //Forwarded calls to AccountCtrl
    
    /** Reinit SIP AND IM accounts.*/
    public void reInit() {
        mAccountsCtrl.reInit();
    }
    
    /** Unregisters all accounts (except IM accounts)*/
    public void unregisterAllAccounts() {
        mAccountsCtrl.unregisterAllAccounts();
    }
    
    /** Number of SIP and IM accounts stored. */
    public int getAccountsSize() {
        return mAccountsCtrl.getAccountsSize();
    }

    /** Returns all SIP and IM accounts. */
    public List<Account> getAccounts() {
        return mAccountsCtrl.getAccounts();
    }

    /** Returns all accounts of specified type. */
    public List<Account> getAccounts(EAccountType type) {
        return mAccountsCtrl.getAccounts(type);
    }

    /** Returns all active accounts of specified types. */
    public List<Account> getActiveAccounts(EAccountType... types) {
        return mAccountsCtrl.getActiveAccounts(types);
    }

    /** Returns all active IM accounts under given domain. */
    public List<Account> getActiveImAccountsForDomain(String domain) {
        return mAccountsCtrl.getActiveImAccountsForDomain(domain);
    }

    /** Returns all active IM accounts. */
    public List<Account> getActiveImAccounts() {
        return mAccountsCtrl.getActiveImAccounts();
    }

    /** Returns all active SIP accounts with enable SMS of specified types. */
    public List<Account> getActiveAccountsWithEnabledSMS(EAccountType... types) {
        return mAccountsCtrl.getActiveAccountsWithEnabledSMS(types);
    }

    /** Returns all enabled accounts of specified types. */
    public List<Account> getEnabledAccounts(EAccountType... types) {
        return mAccountsCtrl.getEnabledAccounts(types);
    }

    /** Returns all enabled accounts with push enabled and provisionedId not 0 of specified types. */
    public List<Account> getEnabledPushAccounts(EAccountType... types) {
        return mAccountsCtrl.getEnabledPushAccounts(types);
    }

    public List<Account> getAccountsWithActivePush(EAccountType... types) {       
        return mAccountsCtrl.getAccountsWithActivePush(types);
    }

    /** Number of registered accounts of specified types. */
    public int getNumberActiveAccounts(EAccountType... types) {
        return mAccountsCtrl.getNumberActiveAccounts(types);
    }

    /** Return an Account by nickname.*/
    public Account getAccount(String nickname) {
        return mAccountsCtrl.getAccount(nickname);
    }

    /** Return total count of all voice mails of all active accounts with MWI subscription*/
    public int getVMCountForAllMwiSubscribedActiveAccounts() {
        return mAccountsCtrl.getVMCountForAllMwiSubscribedActiveAccounts();
    }

    /** Return true if any of registered accounts with MWI subscription has VM entries*/
    public boolean isThereVMForActiveAccounts() {
        return mAccountsCtrl.isThereVMForActiveAccounts();
    }

    /** Create new account. */
    public EAccountResult createAccount(Account account) {
        // Every mutating call that returns EAccountResult is passed through
        // updatetErrorMessageForAccountResult before returning, so callers can show
        // getErrorMessage directly.
        return updatetErrorMessageForAccountResult(mAccountsCtrl.createAccount(account));
    }

    public EAccountResult createAccount(AccTemplate template) {
        return updatetErrorMessageForAccountResult(mAccountsCtrl.createAccount(template));
    }

    /** Change existing account data.*/
    public EAccountResult changeAccount(Account account, boolean reRegister) {
        return updatetErrorMessageForAccountResult(mAccountsCtrl.changeAccount(account, reRegister));
    }

    /** Remove existing account.*/
    public EAccountResult removeAccount(Account account) {
        return updatetErrorMessageForAccountResult(mAccountsCtrl.removeAccount(account));
    }

    /** Enable account.*/
    public EAccountResult enableAccount(final Account account) {
        // Checked before contacting the accounts controller, so on cellular data the account is
        // never enabled unless both the app-wide and per-account 3G flags allow it.
        IConnectivityCtrlObserver.EDataConType conType =
            ((INetworkCtrlEvents)mController.getEvents().getNetworkCtrl().getEvents()).getConnectivityCtrl().getConnectionType();
        boolean is3gCallEnabledForApplication = mSettingsUiCtrl.getBool(ESetting.Allow3gCall);
        boolean is3gCallEnabledForAccount = account.getAllow3gCallAcc();
        if (conType == IConnectivityCtrlObserver.EDataConType.eCell
            && (!is3gCallEnabledForApplication || !is3gCallEnabledForAccount)) {
            // this will show a dialog stating that 3G is not enabled
            String messageString;
            // The dialog text has three cases: the genband variant, a "cell data not enabled" hint
            // when the Allow3gCalls GUI item is Enabled, or otherwise a "no Wi-Fi" message.
            if (mSettingsUiCtrl.genbandEnabled()) {            	
                messageString = LocalString.getStr(R.string.tRegistrationFailed, account.getAccountName())
                    +"\n\n"+LocalString.getStr(R.string.tCellDataConnectionIsNotEnabledGenband);   
            } else {
                IGuiKey key = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("Allow3gCalls");
                EGuiVisibility vis = mSettingsUiCtrl.getGuiVisibility(key);           
                if (vis != null && vis==EGuiVisibility.Enabled) {
                    messageString = LocalString.getStr(R.string.tRegistrationFailed, account.getAccountName())
                        +"\n\n"+LocalString.getStr(R.string.tCellDataConnectionIsNotEnabled);  
                } else {
                    messageString = LocalString.getStr(R.string.tRegistrationFailed, account.getAccountName())
                        +"\n\n"+LocalString.getStr(R.string.tNoWifiConnection);  
                }
            }
            SimpleNotification interactiveMessage = new SimpleNotification(messageString, SimpleNotification.DEF_TITLE, -1);
            mUiCtrl.showNotification(R.id.dlgIdCellConnectionNotEnabled, interactiveMessage);
            // Returns early without calling updatetErrorMessageForAccountResult, so this result's
            // error message is left as it was.
            return EAccountResult.CellDataNotEnabled;
        }

        EAccountResult result = mAccountsCtrl.enableAccount(account);

        // On a license failure an urgent status-bar message is posted. Its text depends on whether
        // there is any network connection.
        if (result == EAccountResult.LicenseCheckFailed) {
            IStBarUICtrlEvents sbCtrl = mUiCtrl.getStatusBarUICBase().getUICtrlEvents();
            INetworkCtrlEvents connCtrl = ((INetworkCtrlEvents)mController.getEvents().getNetworkCtrl().getEvents());
            // The status-bar controller may be absent, in which case no message is sent but the
            // result is still returned.
            if (sbCtrl != null) {
                StatusMessage statusMsg = new StatusMessage();
                statusMsg.Type = StatusMessage.EStatusMsgType.MSG_TYPE_URGENT;
                statusMsg.Title = LocalString.getStr(R.string.tLicenseErrorTitle);
                if (connCtrl.getConnectionStatus() == INetworkCtrlObserver.EConnType.None) {
                    statusMsg.Message = LocalString.getStr(R.string.tLicenseVerificationDidNotPassNoNetwork);
                } else {
                    statusMsg.Message = LocalString.getStr(R.string.tLicenseVerificationDidNotPass);
                    
                }
                sbCtrl.sendNewMsg(statusMsg);
            }
        }

        // The result is the accounts controller's result for enableAccount.
        return updatetErrorMessageForAccountResult(result);
    }

    /** Disable account.*/
    public void disableAccount(final Account account) {
        mAccountsCtrl.disableAccount(account);
    }

    /**
     * Returns the user designated as primary account
     * @return Account or NULL if none
     */
    public Account getPrimaryAccount() {
        return mAccountsCtrl.getPrimaryAccount();
    }

    public boolean isPrimaryAccount(final Account account) {
        return mAccountsCtrl.isPrimaryAccount(account);
    }

    /**
     * Specified account will become primary account
     */
    public void setPrimaryAccount(final Account account) {
        mAccountsCtrl.setPrimaryAccount(account);
    }

    /**
     * Returns the visibilities for a given account.
     */
    public Map<IGuiKey, EGuiVisibility> getAccGuiVisibilities2(Account paccount) {
        // Visibilities come back keyed by GUI key name and are converted to IGuiKey keys through
        // the settings key map.
        Map<String, EGuiVisibility> mapByKeyName = mAccountsCtrl.getAccGuiVisibilities(paccount);
        return VisibilitiesHelper.toKeyMap(mSettingsUiCtrl.getGuiKeyMap(), mapByKeyName);
    }

    /** Update account fields if company points enabled*/
    public void updateAccountPoints(final Account account) {
        mAccountsCtrl.updateAccountPoints(account);
    }

    public boolean isVideoEnabled(Account account) {
        return mAccountsCtrl.isVideoEnabled(account);
    }

    @Override
    public boolean accountCanMakeCall(Account account) {
        boolean result = false;
        
        // A null, disabled or unregistered account can never call.
        if (account != null && account.isEnabled() && account.isRegistered()) {
            boolean canMakeCall = true;
            IConnectivityCtrlObserver.EDataConType conType =
                ((INetworkCtrlEvents)mController.getEvents().getNetworkCtrl().getEvents()).getConnectivityCtrl().getConnectionType();
            boolean allow3gCallApp = mSettingsUiCtrl.getBool(ESetting.Allow3gCall)
                    && mSettingsUiCtrl.getBool(ESetting.AllowVoipCalls);
            boolean allow3gCallAcc = account.getAllow3gCallAcc() && account.getAllowVoipCallAcc();
            // Off cellular, any enabled and registered account may call. On cellular, all four
            // flags must be true: app 3G and VoIP, and account 3G and VoIP.
            canMakeCall = conType != IConnectivityCtrlObserver.EDataConType.eCell
                || (allow3gCallApp && allow3gCallAcc);
            result = canMakeCall;
        }
        return result;
    }

    /**
     * Each fire method wraps one observer callback in an INotificationAction and hands it to
     * SpecUICtrl.notifyObserver; the final parameters are captured by the anonymous class.
     */
    private void fireOnAccountChangedDeletedOrAdded(final Account account) {
        notifyObserver(new INotificationAction<IAccountsUiCtrlObserver>() {
            @Override
            public void execute(IAccountsUiCtrlObserver aObserver) {
                aObserver.onAccountChangedDeletedOrAdded(account);
            }
        });
    }
    
    private void fireOnPrimaryAccountChanged(final Account account) {
        notifyObserver(new INotificationAction<IAccountsUiCtrlObserver>() {
            @Override
            public void execute(IAccountsUiCtrlObserver aObserver) {
                aObserver.onPrimaryAccountChanged(account);
            }
        });
    }

    private void fireOnAccountStatusChanged(final Account account, final EAccountStatus newAccountStatus, final int errorCode, final String errorMessage) {
        notifyObserver(new INotificationAction<IAccountsUiCtrlObserver>() {
            @Override
            public void execute(IAccountsUiCtrlObserver aObserver) {
                aObserver.onAccountStatusChanged(account, newAccountStatus, errorCode, errorMessage);
            }
        });
    }

    private void fireOnAccountVMNumberChanged(final VoiceMail vm) {
        notifyObserver(new INotificationAction<IAccountsUiCtrlObserver>() {
            @Override
            public void execute(IAccountsUiCtrlObserver aObserver) {
                aObserver.onAccountVMNumberChanged(vm);
            }
        });
    }

    /**
     * Maps the setting named in an EmptyMandatoryField result to the localized field title.
     * Nickname and AccountName share one string, and any other setting gives null.
     */
    private String getTitleOfMandatoryField(EAccSetting setting) {
        String ret = null;
        if (setting == EAccSetting.Nickname) {
            ret = LocalString.getStr(R.string.tNickname);
        }
        else if (setting == EAccSetting.AccountName) {
            ret = LocalString.getStr(R.string.tNickname);
        }
        else if (setting == EAccSetting.UserName) {
            ret = LocalString.getStr(R.string.tUserName);            
        }
        else if (setting == EAccSetting.Domain) {
            ret = LocalString.getStr(R.string.tSipDomain);
        }
        else if (setting == EAccSetting.Password) {
            ret = LocalString.getStr(R.string.tPassword);
        }
        return ret;
    }
    
    /**
     * Writes a localized message onto the enum constant itself. Every holder of that constant
     * therefore sees the latest message, until another call overwrites it. Success,
     * MaxAccountsReached and NotFound get an empty message; other results not listed keep whatever
     * message they already carry.
     */
    private EAccountResult updatetErrorMessageForAccountResult(EAccountResult result){
        switch (result) {
            case Success:
                    result.setErrorMessage(""); // we do not need to show any message
                break;

            case DuplicateNickname:
                    result.setErrorMessage(LocalString.getStr(R.string.tAccountAlreadyExists));
                break;

            case MaxAccountsReached:
                    result.setErrorMessage("");
                break;

            case EmptyMandatoryField:
                    // Requires getResultDetails to hold an EAccSetting naming the missing field.
                    // Its title is substituted into the localized format string.
                    result.setErrorMessage(String.format(LocalString.getStr(R.string.tMandatoryFieldMissing),
                                                        getTitleOfMandatoryField((EAccSetting)result.getResultDetails())));
                break;
                
            case NotUniqueUserDomain:
                result.setErrorMessage(LocalString.getStr(R.string.tAccountWithTheUsernameAndDomainAlreadyExists));
                break;

            case NotFound:
                    result.setErrorMessage("");
                break;
            
            default:
                break;
        }
        return result;
    }

    @Override
	public void setAccountAction(EAccountAction aAction) {
		// Stores the enum constant, which carries its own account or template fields, so setting
		// those on it before or after this call has the same effect.
		mAccountAction = aAction;
	}

    @Override
	public EAccountAction getAccountAction() {
		return mAccountAction;
	}

	@Override
    public void onAccountVMNumberChanged(final VoiceMail vm) {
        fireOnAccountVMNumberChanged(vm);
    }

    @Override
    public void onVpnConnectionFailed(int aErrorCode, String aDescription) {
        // Posts the VPN failure to the status bar under the network category, with the
        // controller's description as detail text.
        IStBarUICtrlEvents sbCtrl = mUiCtrl.getStatusBarUICBase().getUICtrlEvents();
        sbCtrl.sendNewErrorMsg(LocalString.getStr(R.string.tVpnFailure), aDescription, StatusMessage.EStatusMsgCategory.NETWORK_CATEGORY);
    }

}
