/*
 * Keeps an in-memory copy of a user's call history from a BroadWorks server, loads and deletes it
 * over the XSI connection manager, and serves it to list screens through a call-type filter. Each
 * network request runs on a new thread. Error toasts, list changes and observer events are then
 * posted back with Threading.executeOnMainThread. allData holds every loaded entry, filteredData
 * is rebuilt from it by refreshCallList, and getData picks one of the two by the current filter. A
 * provisioning login copies credentials into the BroadWorks account and starts a load, while a
 * logout empties the lists.
 */
package com.lanvino.common.controller.commlog.broadworks;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.commlog.CommLogDataObject;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.commlog.local.LocalCommLogController;
import com.lanvino.common.controller.commlog.local.LocalCommLogController.ECallLogFilterType;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.BroadWorksObjectConversion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BroadWorksCommLogController extends RCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> implements IAccountsCtrlObserver, ICommLogCtrlEvents, IProvisioningCtrlObserver
{
    private Context context = null;

    /**
     * Only read and written through getCommLogDataObject and setCommLogDataObject.
     */
    private CommLogDataObject mCommLogDataObject;
    /**
     * Decides what getData returns: eAll selects allData, any other value selects filteredData.
     */
    private LocalCommLogController.ECallLogFilterType mCallLogFilterType;

    /**
     * All call logs.
     */
    private List<CommLogDataObject>     allData          = Collections.synchronizedList(new ArrayList<CommLogDataObject>());

    /**
     * Filtered call logs.
     */
    private List<CommLogDataObject> filteredData         = null;

    /**
     * Counted locally from createNewLog, not from the server; markAllRead and deleteAllLog set it
     * back to 0.
     */
    private int                     unreadMissedCall     = 0;

    private String                  lastMissedCallDisplayName = "";

    /**
     * Non-null while a load runs, so reloadCommLogData starts no second load; it is cleared on the
     * main thread once the results are applied, and volatile because that write happens outside
     * the synchronized reload.
     */
    private volatile Thread runningLoadingCommLogDataThread = null;

    private IController  mController          = null;

    /**
     * Source of the XSI server address, the BroadWorks account and the credential settings used by
     * every server call here.
     */
    private ISettingsCtrlActions settingsCtrl;

    /**
     * Registers with the accounts and provisioning controllers, so login and logout changes reach
     * onProvisioningLoginStateChanged.
     */
    public BroadWorksCommLogController(IController mController, Context ctx){
        context = ctx;
        // Must exist before setCallLogFilterType runs, because refreshCallList clears this list.
        filteredData= new ArrayList<CommLogDataObject>();
        this.mController = mController;
        this.mController.getAccountsCtrl().getObservable().attachObserver(this);
        this.mController.getProvisioningCtrl().getObservable().attachObserver(this);
        this.settingsCtrl = (ISettingsCtrlActions) this.mController.getSettingsCtrl().getEvents();
        setCallLogFilterType(ECallLogFilterType.eAll);
    }

    @Override
    public void shutDown() throws Throwable
    {
    }

    @Override
    public ICommLogCtrlEvents getEvents()
    {
        return this;
    }

    @Override
    public CommLogDataObject getCommLogItem(int position)
    {
        // position indexes whichever list the filter selects; a position outside it makes List.get
        // throw IndexOutOfBoundsException.
        return getData().get(position);
    }

    @Override
    public int getListSize()
    {
        return (null == getData()) ? 0 : getData().size();
    }

    private List<CommLogDataObject> getData() {
        // Example: with eMissed this returns filteredData, which after the last refreshCallList
        // holds only entries with call status 2.
        return (mCallLogFilterType == ECallLogFilterType.eAll) ? allData : filteredData;
    }

    @Override
    public void deleteIncomingCallsLog()
    {
    }

    @Override
    public void deleteOutgoingCallsLog()
    {
    }

    @Override
    public void deleteMissedCallsLog()
    {
    }

    @Override
    public void deleteAllLog() {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                final List<CommLogDataObject> deleted = new ArrayList<CommLogDataObject>();
                try {
                    // If the account lookup throws, the same catch shows the toast and deleted
                    // stays empty.
                    Account acc = getBroadWorksAccount();
                    BroadWorksConnectionManager.deleteAllCallLogs(acc.getStr(EAccSetting.BwUserName),
                                                                  acc.getDomain(),
                                                                  acc.getStr(EAccSetting.BwPassword),
                                                                  settingsCtrl.getStr(ESetting.BroadWorksXsiServer));

                    // Local lists lose their entries only after the server delete succeeds, on the
                    // main thread that shows them. On failure they keep their entries, yet observers
                    // still get both events below, with a missed count of 0.
                    deleted.addAll(allData);
                } catch (final BroadWorksException e) {
                    final String exceptionMessage = e.getMessage();
                    Threading.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText( context,
                                            Utils.getResourceString("tBroadWorksDeleteAllLogFailed")+"\n"+exceptionMessage,
                                            Toast.LENGTH_LONG).show();
                        }
                    });
                }

                Threading.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // removeAll takes out only entries equal to ones captured in deleted,
                        // rather than clearing the list.
                        allData.removeAll(deleted);
                        // Rebuilds filteredData, otherwise a filtered view would keep showing
                        // deleted entries.
                        refreshCallList();
                        unreadMissedCall = 0;
                        fireOnLogListUpdated();
                        fireOnMissedCallListUpdated(0);

                    }
                });
            }
        };

        // A new thread per call, so two deletes started close together run at the same time.
        Thread thread = new Thread(runnable);
        thread.start();
    }

    @Override
    public void deleteLog(final int id,String aOtherPartyName,int aOtherPartyNumberType)
    {
        // Deletes the entry with this id, on the server and then in the lists.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                final List<CommLogDataObject> deleted = new ArrayList<CommLogDataObject>();
                try {
                    Account acc = getBroadWorksAccount();
                    // Iterates over a copy, because the main thread may change allData meanwhile
                    // and iterating a synchronizedList is not itself locked.
                    for (CommLogDataObject cdo : new ArrayList<CommLogDataObject>(allData)) {
                        if (cdo.getId() == id) {
                            // Each entry with a matching id is deleted on the server with its own
                            // call status; if one delete throws, the loop stops, but entries
                            // already deleted stay in deleted and are still removed locally.
                            BroadWorksConnectionManager.deleteCallLog(acc.getStr(EAccSetting.BwUserName),
                                                                      acc.getDomain(),
                                                                      acc.getStr(EAccSetting.BwPassword),
                                                                      settingsCtrl.getStr(ESetting.BroadWorksXsiServer),
                                                                      cdo.getCallStatus(), id);
                            deleted.add(cdo);
                        }
                    }
                } catch (final BroadWorksException e) {
                    final String exceptionMessage = e.getMessage();
                    Threading.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText( context,
                                            Utils.getResourceString("tBroadWorksDeleteAllLogFailed")+"\n"+exceptionMessage,
                                            Toast.LENGTH_LONG).show();
                        }
                    });
                }

                Threading.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the id-matched entries that the server accepted leave the list; the
                        // missed-call count is left as it was.
                        allData.removeAll(deleted);
                        refreshCallList();
                        fireOnLogListUpdated();
                    }
                });
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    @Override
    public int markAllRead()
    {
        // Clears only the local counter; no entry and nothing on the server changes, and the
        // result is always 0.
        unreadMissedCall = 0;

        fireOnLogListUpdated();
        fireOnMissedCallListUpdated(0);
        return 0;
    }

    @Override
    public int updateContactNameById(String contactName,long contactId)
    {
        return 0;
    }

    @Override
    public int updateContactIdByPhoneNumberAndName(String aContactName, String phoneNumber, long contactId)
    {
        return 0;
    }

    @Override
    public int getMissedCallCount()
    {
        return unreadMissedCall;
    }

    @Override
    public void createNewLog(ICommLog aICommLog)
    {
        // The new call is not appended; the list is fetched again instead, so while a load is
        // already running this reload does nothing and the entry shows up only if that load
        // includes it.
        reloadCommLogData();
        if(aICommLog.getCallStatus().equals(ICommLog.ECallStatus.CALL_STATUS_MISSED))
        {
            // The count rises at once while the list arrives later. Example: two missed calls in a
            // row send observers 1 and then 2.
            unreadMissedCall++;
            lastMissedCallDisplayName = aICommLog.getDisplayName();
            fireOnMissedCallListUpdated(unreadMissedCall);
        }
    }

    @Override
    public synchronized void reloadCommLogData()
    {
        if(runningLoadingCommLogDataThread == null) {
            try {
                // Fetched before the thread starts; if it throws, no load begins, only a warning
                // is logged and observers hear nothing.
                final Account broadWorksAccount = getBroadWorksAccount();

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {

                        List<CommLogDataObject> newData = null;
                        try {
                            // Load all call logs from the backend and convert them
                            newData =  BroadWorksObjectConversion.toDataObjects(BroadWorksConnectionManager.loadCallLogs(broadWorksAccount.getStr(EAccSetting.BwUserName),
                                    broadWorksAccount.getDomain(),
                                    broadWorksAccount.getStr(EAccSetting.BwPassword),
                                    settingsCtrl.getStr(ESetting.BroadWorksXsiServer)));

                            // Add the account domain to each entry
                            for(CommLogDataObject cobj : newData){
                                // Every loaded entry gets the account domain, which
                                // getNumberWithDomain falls back to when an entry has no remote
                                // host.
                                cobj.setAccountDomaine(broadWorksAccount.getDomain());

                                // Numbers without a host part get the account domain: "1234" with
                                // domain "d" becomes "1234@d".
                                if(!cobj.getNumber().contains("@")) {
                                    cobj.setNumber(cobj.getNumber() + "@" +broadWorksAccount.getDomain());
                                }
                            }

                            // Uses CommLogDataObject's natural order; getLastMissedCall returns
                            // the first missed entry in this order.
                            Collections.sort(newData);

                        } catch (final BroadWorksException e) {
                            final String exceptionMessage = e.getMessage();
                            Threading.executeOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText( context,
                                                    Utils.getResourceString("tBroadWorksEnterpriseCommLogLoadingFailed")+"\n"+exceptionMessage,
                                                    Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        // Null when the load failed; the old entries then stay, yet observers are
                        // still told and the running flag is cleared.
                        final List<CommLogDataObject> loaded = newData;
                        Threading.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // The shown lists change on the main thread, before it is told.
                                if (loaded != null) {
                                    allData.clear();
                                    allData.addAll(loaded);
                                }
                                refreshCallList();
                                fireOnLogListUpdated();
                                // Cleared only after the lists are updated, so the next reload
                                // cannot start before these results are applied.
                                runningLoadingCommLogDataThread = null;
                            }
                        });
                    }
                };

                runningLoadingCommLogDataThread = new Thread(runnable);
                runningLoadingCommLogDataThread.start();

            } catch (BroadWorksException e) {
                Log.w("BroadWorksCommLogController", e.getMessage());
            }
        }
    }

    /**
     * Called from the main-thread runnables here, but markAllRead, logout handling and deleteLog's
     * main-thread step also reach it, so observers can get events on the thread that made those
     * calls.
     */
    void fireOnLogListUpdated()
    {
        notifyObserver(new INotificationAction<ICommLogCtrlObserver>()
        {
            @Override
            public void execute(ICommLogCtrlObserver observer)
            {
                observer.onLogListUpdated();
            }
        });
    }

    /**
     * The count is captured as a final parameter, so observers get the value from the moment of
     * the call even if unreadMissedCall changes later.
     */
    void fireOnMissedCallListUpdated(final int aUnreadMissedCall)
    {
        notifyObserver(new INotificationAction<ICommLogCtrlObserver>()
        {
            @Override
            public void execute(ICommLogCtrlObserver observer)
            {
                observer.onMissedCallListUpdated(aUnreadMissedCall);
            }
        });
    }

    /**
     * The BroadWorksException from the settings controller passes to every caller, and each caller
     * here catches it.
     */
    private Account getBroadWorksAccount() throws BroadWorksException {
        return this.settingsCtrl.getBroadWorksAccount();
    }

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrlBase)
    {
    }

    @Override
    public void onAccountStatusChanged(Account aAccount, EAccountStatus aStatusENUM, int sipCode, String sipReason)
    {
    }

    @Override
    public void onPrimaryAccountChanged(Account aAccount)
    {
    }

    @Override
    public void onAccountChangedDeletedOrAdded(Account account)
    {
    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail aVM)
    {
    }

    @Override
    public void onVpnConnectionFailed(int aResId, String aServer)
    {
    }

    @Override
    public void onProvisioningError(ProvisioningError aError)
    {
    }

    @Override
    public void onProvisioningLoginStateChanged(EProvisioningLoginState aState)
    {
        if(aState == EProvisioningLoginState.LoggedIn){
            // Nothing happens on login unless the enterprise call log setting is on.
            if(settingsCtrl.getBool(ESetting.BroadWorksEnterpriseCallLog)) {
                String bwUsername = settingsCtrl.getStr(ESetting.BroadWorksXsiUsername);
                String bwPassword = settingsCtrl.getStr(ESetting.BroadWorksXsiPassword);

                // The XSI pair is used only when both values are set; if either is empty, both
                // come from provisioning, so a user name and password from different sources are
                // never mixed.
                if(TextUtils.isEmpty(bwUsername) || TextUtils.isEmpty(bwPassword)) {
                    bwUsername = settingsCtrl.getStr(ESetting.ProvisioningUsername);
                    bwPassword = settingsCtrl.getStr(ESetting.ProvisioningPassword);
                }

                // The isEmpty test above lets provisioning values through unchecked, so a null
                // there skips the update and the load.
                if (bwUsername != null && bwPassword != null) {
                    try {
                        Account acc = getBroadWorksAccount();
                        // The credentials go onto the account before reloadCommLogData, which
                        // reads BwUserName and BwPassword from the account it fetches.
                        acc.set(EAccSetting.BwUserName, bwUsername);
                        acc.set(EAccSetting.BwPassword, bwPassword);

                        IAccountsCtrlActions accs = (IAccountsCtrlActions) mController.getAccountsCtrl().getEvents();
                        accs.changeAccount(acc, true);

                        reloadCommLogData();
                    } catch (BroadWorksException e) {
                        Log.i("BroadWorksCommLogController", e.getMessage());
                    }
                }
            }

        }else if (aState == EProvisioningLoginState.LoggedOut){
            // Both lists are cleared here and observers are told.
            allData.clear();
            // With allData empty, refreshCallList leaves filteredData empty as well.
            refreshCallList();
            fireOnLogListUpdated();
        }
    }

    @Override
    public int updateNumberType(String aNumber, int aType)
    {

        return 0;
    }

    @Override
    public ArrayList<ContactIDPhoneNumberPair> checkGenericOnly(CommLogDataObject aDataObject)
    {

        return null;
    }

    @Override
    public int updateGenericList(ArrayList<ContactIDPhoneNumberPair> aList, CommLogDataObject aLogDataObj)
    {

        return 0;
    }

    @Override
    public List<GenbandContactDataObject> checkGenbandOnly(CommLogDataObject aDataObject)
    {

        return null;
    }

    @Override
    public int updateGenband(List<GenbandContactDataObject> aGenbandContacts, CommLogDataObject aLogDataObj)
    {

        return 0;
    }

    @Override
    public ArrayList<XmppBuddy> checkXMPPBuddiesOnly(CommLogDataObject aDataObject)
    {
        return null;
    }

    @Override
    public int updateXMPPBuddies(ArrayList<XmppBuddy> aList, CommLogDataObject aLogDataObj)
    {
        return 0;
    }

    @Override
    public void setPositionForScreen(int position)
    {

    }

    @Override
    public int getPositionForScreen()
    {

        return 0;
    }

    @Override
    public CommLogDataObject getCommLogDataObject()
    {
        return mCommLogDataObject;
    }

    @Override
    public void setCommLogDataObject(CommLogDataObject commLogDataObject)
    {
        this.mCommLogDataObject = commLogDataObject;
    }

    @Override
    public String getNumberWithoutDomain(CommLogDataObject mCallLogEntry) {

        String number = mCallLogEntry.getNumber();
        if(number != null) {
            int domainIndex = number.indexOf("@");
            if (domainIndex > 0) {
                number = (String) number.subSequence(0, domainIndex);
            }
        }

        return number;
    }

    @Override
    public String getNumberWithDomain(CommLogDataObject mCallLogEntry) {

        String number = mCallLogEntry.getNumber();

        if(!number.contains("@")){

            if(!TextUtils.isEmpty(mCallLogEntry.getRemoteHost())) {
                number += "@" + mCallLogEntry.getRemoteHost();
            }else {
                number += "@" + mCallLogEntry.getAccountDomain();
            }
        }

        return number;
    }


    @Override
    public void setCallLogFilterType(ECallLogFilterType aCallLogFilterType) {
        mCallLogFilterType = aCallLogFilterType;

        refreshCallList();
    }

    @Override
    public ECallLogFilterType getCallLogFilterType() {
        return mCallLogFilterType;
    }

    @Override
    public void refreshCallList()
    {
        // With eAll the list stays empty, as getData then reads allData directly.
        filteredData.clear();

        if(mCallLogFilterType != ECallLogFilterType.eAll) {
            for (CommLogDataObject cdo : allData) {

                // Call status 0 matches eIn, 1 matches eOut and 2 matches eMissed. Example:
                // statuses [2, 0, 2] under eMissed keep the first and third entries in their
                // allData order.
                if (mCallLogFilterType == ECallLogFilterType.eIn && cdo.getCallStatus() == 0) {
                    filteredData.add(cdo);
                } else if (mCallLogFilterType == ECallLogFilterType.eOut && cdo.getCallStatus() == 1) {
                    filteredData.add(cdo);
                } else if (mCallLogFilterType == ECallLogFilterType.eMissed && cdo.getCallStatus() == 2) {
                    filteredData.add(cdo);
                }
            }
        }

    }

    @Override
    public CommLogDataObject getLastMissedCall() {

        // Returns the first status-2 entry in allData's sorted order, or null when the list holds
        // no missed call.
        for(CommLogDataObject cdo : allData){
            if(cdo.getCallStatus() == 2){
                return cdo;
            }
        }

        return null;
    }
}
