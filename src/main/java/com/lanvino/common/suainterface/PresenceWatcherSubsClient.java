/*
 * Turns native presence-watcher reports into buddy requests. When a qualifying SIP account
 * registers, it starts a watcher subscription for that account's user URI, and each reported
 * watcher becomes a Genband BuddyRequest. While a full-state report is in progress, watchers are
 * buffered, and when it ends the controller's Genband requests are reconciled against the buffer.
 * Outside a report, watchers are added directly. The buddy controller is stored before
 * registration with the native layer, so callbacks find it set.
 */
package com.lanvino.common.suainterface;

import android.os.Handler;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.BuddyRequest;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.suainterface.jni.SipMain_swig;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class PresenceWatcherSubsClient implements IAccountsCtrlObserver, IObservable<IPresenceWatcherSubsObserver> {
	private static final String LOG_TAG = "PresenceWatcherSubsClient";
	private static PresenceWatcherSubsClient mInstance = null;    
	/**
	 * Watchers collected during a full-state report; cleared when a report starts and kept after
	 * the sync.
	 */
	List<BuddyRequest> mRequestList = new ArrayList<BuddyRequest>();
	/**
	 * Holds the last startFlag from OnNotifyFullState; only 1, the initial value, sends watchers
	 * straight to the buddy controller.
	 */
	private int mFullStateFlag = 1;
	private Handler mHandler = new Handler();
	private IBuddyCtrlEvents mBuddyCtrl;


	protected SyncObservableDelegate<IPresenceWatcherSubsObserver> m_observableAdapter = new SyncObservableDelegate<IPresenceWatcherSubsObserver>();
	static {
		Utils.loadCPLibraries();
	}

	public PresenceWatcherSubsClient(IRealCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> accCtrl, IBuddyCtrlEvents buddyCtrl) {
		mBuddyCtrl = buddyCtrl;
		SipMain_swig.PresenceWatcherSubsClient_setGlobalReference(this);
		accCtrl.getObservable().attachObserver(this);
	}

	/**
	 * Creates the instance on the first call only; later calls ignore both arguments.
	 */
	public static PresenceWatcherSubsClient getInstance(IRealCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> accCtrl, IBuddyCtrlEvents buddyCtrl) {
		Log.i(LOG_TAG, "getInstance");
		if(mInstance == null) {
			mInstance = new PresenceWatcherSubsClient(accCtrl, buddyCtrl);
		}

		return mInstance;
	}

	/**
	 * Returns null until the two-argument overload has run.
	 */
	public static PresenceWatcherSubsClient getInstance() {
		Log.i(LOG_TAG, "getInstance");
		return mInstance;
	}

	public void fireOnPresenceWatcherListChanged(final int acc_id, final String nickname) {
		notifyObserver( new INotificationAction<IPresenceWatcherSubsObserver>() {
			@Override
			public void execute(IPresenceWatcherSubsObserver observer) {
				observer.onPresenceWatcherListChanged(acc_id, nickname);
			}
		});

	}

	public int OnPwaSubStateChanged(String stateName, String termReason) {
		Log.i(LOG_TAG, "OnPwaSubStateChanged stateName: " + stateName + " termReason:" + termReason);
		return 0;
	} 

	public int OnNewWatcherElement(String accountId, String contentUrl, String displayName) {
		Log.i(LOG_TAG, "OnNewWatcherElement accountId: " + accountId + " contentUrl:" + contentUrl + " displayName:" + displayName);
		// Example: a display name of " " becomes "". With the flag at 1 the request reaches the
		// controller at once; any other flag value only buffers it.
		if (displayName.equals(" ")) {
			displayName = ""; //we do not support space as valid nickname
		}
		BuddyRequest request = new BuddyRequest(contentUrl, displayName, accountId, IBuddyRequest.EBuddyRequestType.Genband, false);
		if (mFullStateFlag == 1) {
			mBuddyCtrl.addNewBuddyRequest(request);
		} else {
			mRequestList.add(request);
		}
		return 0;
	}

	public int OnWatcherElementRemoved(String accountId, String contentUrl) {
		Log.i(LOG_TAG, "OnWatcherElementRemoved accountId: " + accountId + " contentUrl:" + contentUrl);
		return 0;
	}

	public int OnNotifyFullState(int startFlag, String uri) {
		Log.i(LOG_TAG, "OnNotifyFullState , URI: " + uri + " , flag: " + ((startFlag == 0)? "start" : "stop"));
		// Per the log, 0 starts a report and empties the buffer; any other value ends it and
		// syncs. Example: start, watchers A and B, then stop: A and B are added if missing, and an
		// older request C is removed.
		mFullStateFlag = startFlag;
		if (mFullStateFlag == 0) {
			mRequestList.clear();
		} else {
			syncListWithBuddyController();
		}
		return 0;
	}


	public boolean initPresenceWatcherSubscription(String accId, String buddyUri, String accountDomain ) {
		boolean success = true;

		Log.d(LOG_TAG, "initPresenceWatcherSubscription " + accId + " " + buddyUri + " " + accountDomain);

		// User name and domain are joined with "@"; a native token ID below 1 counts as failure.
		String strExtUri = buddyUri + "@" + accountDomain;

		/* trim and prepend the sip: scheme */
		strExtUri = fixOutgoingUri(strExtUri);

		Log.d(LOG_TAG, "initPresenceWatcherSubscription: outUri = " + strExtUri);

		int conTokenId = SipMain_swig.startPresenceWatcherSubs(accId, strExtUri);

		if(conTokenId < 1) {
			Log.e(LOG_TAG, "Subscription for:" + strExtUri + " failed!");
			success = false;
		}

		return success;
	}

	public boolean stopPresenceWatcherSubscription() {
		boolean success = true;

		Log.d(LOG_TAG, "stopPresenceWatcherSubscription ");
		// Removing pending callbacks also cancels any scheduled lift of refresh suppression.
		mHandler.removeCallbacksAndMessages(null);
		int conTokenId = SipMain_swig.stopPresenceWatcherSubs();

		if(conTokenId < 1) {
			Log.e(LOG_TAG, "UnSubscription for PresenceWatcher failed!");
			success = false;
		}

		return success;
	}

	public void suppressPresenceWatcherRefresh(boolean suppress) {
		Log.d(LOG_TAG, "suppressPresenceWatcherRefresh : " + suppress);
		SipMain_swig.suppressPresenceWatcherRefresh(suppress? 1 : 0);

		// Suppressing schedules a lift after 20000 ms and replaces any lift already pending.
		// Passing false lifts at once but leaves a scheduled lift in place.
		if (suppress && mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			// lift the suppression again after a delay
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					SipMain_swig.suppressPresenceWatcherRefresh(0);            
				}
			}, 20000);
		}
	}

	@Override
	public void onAccountStatusChanged(final Account account, EAccountStatus status, int internalError, String sipReason ) {
		// Only SIP accounts with presence watcher and personal address book enabled and a
		// non-empty nickname subscribe, and only on Registered; the nickname is passed as the
		// account ID.
		if (account.getType() == EAccountType.Sip &&
			account.getBool(EAccSetting.GenbandAccEnablePresenceWatcher) &&
			account.getBool(EAccSetting.GenbandAccEnablePersonalAddressBook) &&
			!TextUtils.isEmpty(account.getNickname())) {

			if (status == EAccountStatus.Registered) {
				Log.d(LOG_TAG, "Subscribing PWA for account " + account.getNickname());
				initPresenceWatcherSubscription(account.getNickname(), account.getUserName(), account.getDomain());
			} 
		}
	}	


	/**
	 * First adds each buffered request the controller's Genband list lacks, then refetches that
	 * list and removes each request missing from the buffer, so the controller ends up matching
	 * the last full-state report. Matching relies on contains and therefore on BuddyRequest
	 * equality.
	 */
	private void syncListWithBuddyController() {
		List<BuddyRequest> pwaAddedList = mBuddyCtrl.getBuddyRequestsList(IBuddyRequest.EBuddyRequestType.Genband);

		for(BuddyRequest request: mRequestList) {
			if (!pwaAddedList.contains(request)) {
				mBuddyCtrl.addNewBuddyRequest(request);
			}
		}

		List<BuddyRequest> pwaAddedListAfter = mBuddyCtrl.getBuddyRequestsList(IBuddyRequest.EBuddyRequestType.Genband);   
		for(BuddyRequest request: pwaAddedListAfter) {
			if (!mRequestList.contains(request)) {
				mBuddyCtrl.removeRequestFromList(request);
			}
		}  
	}

	private String fixOutgoingUri(String outgoingUri ) {
		String strUn = outgoingUri.trim();
		// The check runs on the untrimmed input, so "sip:" anywhere prevents the prefix. Example:
		// " user@domain " becomes "sip:user@domain".
		if( !outgoingUri.contains("sip:") ) //prepend sip: if not there already
		{
			strUn = "sip:" + strUn;
		}
		return strUn;
	}

	@Override
	public void attachObserver(IPresenceWatcherSubsObserver observer) {
		m_observableAdapter.attachObserver(observer);
	}

	@Override
	public void detachObserver(IPresenceWatcherSubsObserver observer) {
		m_observableAdapter.detachObserver(observer);
	}

	public void notifyObserver(INotificationAction<IPresenceWatcherSubsObserver> action) {
		m_observableAdapter.notifyObserver(action);
	}

	/**
	 * The remaining account events need no action here.
	 */
	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> rc) {}

	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail) {}

	@Override
	public void onAccountChangedDeletedOrAdded(Account acc) {}

	@Override
	public void onPrimaryAccountChanged(Account account) {}

	@Override
	public void onVpnConnectionFailed(int nCode, String sRecommendation) {}

}
