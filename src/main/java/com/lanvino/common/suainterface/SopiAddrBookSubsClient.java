/*
 * Bridges address-book change notifications from the native SIP layer to Java observers, and
 * starts subscriptions when accounts register. The constructor registers the object with the
 * native layer and attaches it to the accounts controller. A Registered status for an account with
 * a nickname leads to a native Subscribe call. Incoming OnAddrBookChanged calls are posted to
 * mSopiHandler, which unpacks them and passes them through the observer delegate to every attached
 * ISopiAddrBookCtrlObserver.
 */
package com.lanvino.common.suainterface;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.suainterface.jni.SipMain_swig;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;

public class SopiAddrBookSubsClient implements IAccountsCtrlObserver, IObservable<ISopiAddrBookCtrlObserver> {

	private static final String LOG_TAG = "SopiAddrClient";
	
	static {Utils.loadCPLibraries();}
	
	private static SopiAddrBookSubsClient mInstance = null;
	private IAccountsCtrlActions mAccCtrl;
	
	protected SyncObservableDelegate<ISopiAddrBookCtrlObserver> m_observableAdapter = new SyncObservableDelegate<ISopiAddrBookCtrlObserver>();
	
	private static final int MSG_ADDR_BOOK_NOTOFY  = 10;
	
	/**
	 * Caches the actions interface and attaches this object as an accounts observer, so later
	 * status changes reach onAccountStatusChanged.
	 */
	public SopiAddrBookSubsClient(IRealCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> accCtrl) {
		mAccCtrl = accCtrl.getEvents();
		SipMain_swig.SopiAddrBookSubsClient_setGlobalReference(this);
		accCtrl.getObservable().attachObserver(this);
	}

	/**
	 * The argument is used only when the instance is first created; later calls ignore it and
	 * return the existing object.
	 */
	public static SopiAddrBookSubsClient getInstance(IRealCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> accCtrl) {
		Log.i(LOG_TAG, "getInstance");
		if(mInstance==null){
			mInstance = new SopiAddrBookSubsClient(accCtrl);
		}
		return mInstance;
	}

	public void fireOnAddrBookChangedNotification(final int acc_id, final String nickname) {
		notifyObserver(new INotificationAction<ISopiAddrBookCtrlObserver>() {
			@Override
			public void execute(ISopiAddrBookCtrlObserver observer) {
				observer.onAddressBookChanged(acc_id, nickname);
			}
		});
	}
	
	/**
	 * Returns true whatever the native Subscribe call does with the nickname.
	 */
	public boolean startSubscripion(String nickname) {
		SipMain_swig.Subscribe(nickname);
		return true;
	}
	
	public boolean stopSubscription() {
		return false;
	}
	
	/**
	 * Does not notify observers directly: acc_id goes in arg1 and the nickname in obj, and the
	 * handler delivers them on its own thread.
	 */
	public void OnAddrBookChanged(int acc_id, String nickname)
	{
		Log.d(LOG_TAG,"Notify recived");
		Log.d(LOG_TAG,"OnAddrBookChanged for nickname: " + nickname);
		Message msg = mSopiHandler.obtainMessage(MSG_ADDR_BOOK_NOTOFY,acc_id,0,nickname);
		mSopiHandler.sendMessage(msg);
	}
	
	/**
	 * Built with the no-argument Handler constructor while this object is being constructed, so it
	 * uses that thread's Looper and all observer notifications run there.
	 */
	private Handler mSopiHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ADDR_BOOK_NOTOFY:
				int acc_id = msg.arg1;
				String nickname = (String)msg.obj;
				fireOnAddrBookChangedNotification(acc_id, nickname);
				break;
			default:
				// Any other message code is only logged.
				Log.e(LOG_TAG, "Unexpected message");
			}
		}
	};

	@Override
	public void attachObserver(ISopiAddrBookCtrlObserver observer) {
		m_observableAdapter.attachObserver(observer);
		
	}

	@Override
	public void detachObserver(ISopiAddrBookCtrlObserver observer) {
		m_observableAdapter.detachObserver(observer);	
	}

	public void notifyObserver(
			INotificationAction<ISopiAddrBookCtrlObserver> action) {
		m_observableAdapter.notifyObserver(action);	
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {
		// ignore
	}

	@Override
	public void onPrimaryAccountChanged(Account account) {
		// ignore
	}

	@Override
	public void onAccountChangedDeletedOrAdded(Account account) {
		// ignore
	}

	/**
	 * Only a Registered status on an account with a non-empty nickname subscribes; each such event
	 * subscribes again, and other statuses are ignored.
	 */
	@Override
	public void onAccountStatusChanged(Account account,
			EAccountStatus accountStatus, int statusCode,
			String statusDescription) {
		if(!TextUtils.isEmpty(account.getNickname())){
			if(accountStatus == EAccountStatus.Registered){
				Log.d(LOG_TAG,"Subscribing for account " + account.getNickname());
				startSubscripion(account.getNickname());
			}			
		}
		
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail vm) { 
		// ignore
	}

	@Override
	public void onVpnConnectionFailed(int errorCode, String hostName) {}
}
