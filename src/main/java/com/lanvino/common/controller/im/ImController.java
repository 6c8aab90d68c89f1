/*
 * Central controller for one-to-one, group and SMS conversations. It keeps an in-memory map of
 * ImSession objects, keyed by account, address and type or by account and room, and stores
 * sessions and messages through ImDatabaseHelper. Each outgoing action goes to the SIP or XMPP IM
 * manager chosen by the account type. Inbound traffic arrives through the IImManagerObserver
 * callbacks, which find or create a session, store the message and notify IImCtrlObserver
 * listeners through notifyObserver. The controller also tracks self presence and unread counts,
 * reacts to account, settings, billing, contact and provisioning events, and merges server SMS
 * threads into the map on AsyncTask workers guarded by two shared locks.
 */
package com.lanvino.common.controller.im;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants.EAnalyticsEvents;
import com.lanvino.common.controller.analytics.AnalyticsData;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlActions;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.contact.local.data.ContactDataBase;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;
import com.lanvino.common.controller.im.db.ImConversationsHistory;
import com.lanvino.common.controller.im.db.ImDatabaseHelper;
import com.lanvino.common.controller.im.protocols.IImManager;
import com.lanvino.common.controller.im.protocols.IImManager.EImErrorType;
import com.lanvino.common.controller.im.protocols.IImManager.MessageReturn;
import com.lanvino.common.controller.im.protocols.IImManagerObserver;
import com.lanvino.common.controller.im.protocols.SIPImManager;
import com.lanvino.common.controller.im.protocols.XMPPImManager;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlActions;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlObserver;
import com.lanvino.common.controller.im.rogers.SmsMessage;
import com.lanvino.common.controller.im.rogers.SmsSyncController;
import com.lanvino.common.controller.im.rogers.SmsThread;
import com.lanvino.common.controller.im.rogers.xml.SmsMessagesParsedResult;
import com.lanvino.common.controller.im.rogers.xml.SmsThreadsParsedResult;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.presence.XmppManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.BriaSipError;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.sip.SipUri;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One instance is both the events object returned by getEvents and the observer of the accounts,
 * billing, contacts, IM manager, SMS sync, provisioning and settings controllers, so it is the
 * source of IM actions and the sink of all those notifications.
 */
public class ImController extends RCtrlBase<IImCtrlObserver, IImCtrlEvents>
		implements IAccountsCtrlObserver, IBillingCtrlObserver, IContactsCtrlObserver, IImCtrlEvents, IImManagerObserver, ISmsSyncCtrlObserver, IProvisioningCtrlObserver,ISettingsObserver {

	private static final String TAG = "ImController";

	/**
	 * A thread that must wait for the database load holds this lock. finishedLoadSessions unlocks
	 * it only when the calling thread is the holder. UpdateSMSThreadTask takes it before the IM
	 * update lock, so a page merge waits until any holder releases it.
	 */
	private final ReentrantLock mWaitingForLoading = new ReentrantLock();
	/**
	 * Guards the merging of server SMS data into the session map. Both sync tasks take it on a
	 * background thread and release it in a finally block.
	 */
	private ReentrantLock mImUpdatingLock = new ReentrantLock();

	/**
	 * Set once finishedLoadSessions runs. UpdateSMSListTask polls it through up to five two-second
	 * sleeps before it merges.
	 */
	private boolean mSessionsLoadedFromDB;
	/**
	 * Provisioning user name that selects the per-owner database. It stays null unless
	 * provisioning login sets it, and a change of owner clears and reloads the session map.
	 */
	private String mOwner = null;

	private SIPImManager mSIPImManager;
	private XMPPImManager mXMPPImManager;
	private IController mController;

	private IAccountsCtrlActions mAccountsCtrl;
   	private ISettingsCtrlActions mSettingsCtrl;
   	private IContactsCtrlEvents mContactsCtrl; 	
   	private IBuddyCtrlEvents mBuddyCtrl;
   	
   	
	/**
	 * Last presence that was published or reported by the server. mForcedPresence overrides it
	 * whenever the two statuses differ.
	 */
	private Presence mPresence;
	/**
	 * Starts offline and is reset to offline when no account can carry IM. getPresence returns
	 * this object itself, not a copy, while its status differs from mPresence.
	 */
	private Presence mForcedPresence;
	private boolean mIsPresenceChanged;

	/**
	 * Cached unread totals. updateNumberOfUnreadMessages rebuilds them and forces a disabled
	 * type's count to zero, while finishedLoadSessions reads them straight from the database
	 * without that zeroing.
	 */
	private int mNumberOfUnreadIM;
	private int mNumberOfUnreadSMS;

	private boolean mIMPSEnabled;
	private boolean mSMSEnabled;
	
	private boolean mFeatureProvisioning;
	private boolean mFeatureImapSync;
	
	/**
	 * Which kind of session the list views show. getAllActiveSessions filters by it, and a change
	 * of the SMS setting switches it.
	 */
	private ImSession.ESessionType mSessionType;
	/**
	 * Keyed by getImSessionKey, or by getGroupChatSessionKey for sessions created with an
	 * identity. Every lookup must rebuild the key from the same account id, address, type and room
	 * used at insertion. The main thread, the daily timer thread and AsyncTask workers all read
	 * and change it, hence the concurrent map.
	 */
	private ConcurrentHashMap<String, ImSession> mSessionList;

	private boolean mSMSSyncEnabled;
    private ISmsSyncCtrlActions mSmsSyncCtrl;
   
	/**
	 * Set just before a resend is handed to a protocol manager. The next onImErrorResponse for a
	 * known session consumes it and applies the response to this object instead of looking the
	 * message up by id.
	 */
	private InstantMessage mLastMessageToBeReSent;

	/**
	 * Timer that calls updateLastMsgInfo on every session in the map once a day.
	 */
	private Timer mUpdateLastMessageDates;
	/**
	 * Stays null until the constructor sets it (provisioning off) or provisioning login sets it.
	 * While it is null, updateNumberOfUnreadMessages counts from the in-memory sessions instead.
	 */
	private ImDatabaseHelper mImDbHelper;
	
	public ImController(IController aController) {
		mController = aController;
		
		mAccountsCtrl = (IAccountsCtrlActions) mController.getAccountsCtrl().getEvents();
		mSettingsCtrl = (ISettingsCtrlActions) mController.getSettingsCtrl().getEvents();
		mContactsCtrl = (IContactsCtrlEvents) mController.getContactsCtrl().getEvents();
		mBuddyCtrl = (IBuddyCtrlEvents) mController.getBuddyCtrl().getEvents();
		
		// The SMS sync controller is fetched and observed only when this feature is on. Every
		// later use of mSmsSyncCtrl is either guarded by this flag or reached only through the
		// sync callbacks registered under it.
		mSMSSyncEnabled = mSettingsCtrl.getBool(ESetting.FeatureRogersSmsSync);
		if(mSMSSyncEnabled){
			mSmsSyncCtrl = (ISmsSyncCtrlActions) mController.getSmsSyncCtrl().getEvents();
		}
		
		// The fallback status is connected when the settings flag tested here is on and available
		// otherwise. getPresenceFromSettings reads mSettingsCtrl, so this call must come after
		// that field is assigned.
		mPresence = getPresenceFromSettings(mSettingsCtrl.genbandEnabled()?EPresenceStatus.eConnected:EPresenceStatus.eAvailable);
		// Because it starts forced offline, getPresence reports offline until a presence update or
		// a self-status callback succeeds, unless the stored status is itself offline.
		mForcedPresence = new Presence(null, null);
		mForcedPresence.setStatus(EPresenceStatus.eOffline);
		
		mSIPImManager = SIPImManager.getInstance();
		mSIPImManager.init(null, mController);
		mSIPImManager.attachObserver(this);
		
		mXMPPImManager = XMPPImManager.getInstance();
		mXMPPImManager.init(mSettingsCtrl, mController, mAccountsCtrl);
		mXMPPImManager.attachObserver(this);

		mNumberOfUnreadIM = 0;
		mNumberOfUnreadSMS = 0;

		mIMPSEnabled = mSettingsCtrl.getBool(ESetting.ImPresence);
		mSMSEnabled = mSettingsCtrl.getBool(ESetting.Sms);
		mFeatureProvisioning = mSettingsCtrl.getBool(ESetting.FeatureProvisioning);

		// Defaults to the IM view; only IM presence off with SMS on selects SMS. Example:
		// ImPresence false and Sms true give eSMS; both true give eIM.
		mSessionType = ImSession.ESessionType.eIM;
		if (!mIMPSEnabled && mSMSEnabled){
			mSessionType = ImSession.ESessionType.eSMS;
		}

		mSessionList = new ConcurrentHashMap<String, ImSession>();
		mIsPresenceChanged = false;

		mController.getBillingCtrl().getObservable().attachObserver(this);
		mController.getAccountsCtrl().getObservable().attachObserver(this);
		mController.getSettingsCtrl().getObservable().attachObserver(this);
		if(mSMSSyncEnabled){
			mController.getSmsSyncCtrl().getObservable().attachObserver(this);
    	}
		
		// Provisioning events are observed only with provisioning on. shutDown detaches under the
		// same condition, so these flags must not change between the two calls.
		if (mFeatureProvisioning){
			mController.getProvisioningCtrl().getObservable().attachObserver(this);
		}
		mController.getContactsCtrl().getObservable().attachObserver(this);
		
		mFeatureImapSync = mSettingsCtrl.getBool(ESetting.FeatureIMAPSync);
		
		// The first run is set for 00:01:00 local time on the current day. Timer runs a start time
		// that has already passed at once, then repeats with a fixed delay of 24*3600*1000 =
		// 86,400,000 ms.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 1);
		c.set(Calendar.SECOND, 0);
		
		mUpdateLastMessageDates = new Timer();
		mUpdateLastMessageDates.schedule(new TimerTask() {
			
			@Override
			public void run() {
				for (Map.Entry<String, ImSession> entry : mSessionList.entrySet()) {
					entry.getValue().updateLastMsgInfo();
				}
			}
		}, c.getTime(), 24*3600*1000);
		// With provisioning on, the database helper and the session load wait for
		// onProvisioningLoginStateChanged, because the helper is chosen by mOwner, which is still
		// null here.
		if (!mFeatureProvisioning)
		{
			mImDbHelper = ImDatabaseHelper.getInstance(mController, mOwner);
			loadAllSessions();
		}
	}

	/**
	 * Only enabled SIP or XMPP accounts send. Any other type, a disabled account or an unknown
	 * account id returns false. On success the typing flag is copied to the stored session, whose
	 * key is always built as eIM, so an SMS session in the map is not touched.
	 */
	@Override
	public boolean sendTypingNotification(ImSession aImSession) {
		boolean valid = false;
		Account aAccount = mAccountsCtrl.getAccount( aImSession.getAccountId() );
		if (aAccount != null) {			
			if (aAccount.isEnabled()) {
				EAccountType accountType = aAccount.getType();
				switch (accountType) {
					case Sip:
						valid = mSIPImManager.sendTypingNotification(aImSession);
						break;
					case Xmpp:
						valid = mXMPPImManager.sendTypingNotification(aImSession);
						break;
					default:
						break;
				}
			} else {
				valid = false;
			}
		} else {
			Log.e(TAG, "Account for address: " + aImSession.getRemoteAddress() + " is NULL!");
			valid = false;
		}

		if(valid) {
			String key = getImSessionKey(aImSession.getAccountId(),
					aImSession.getRemoteAddress(),
					ImSession.ESessionType.eIM,
					aImSession.getMUCRoom());
			ImSession session = mSessionList.get(key);
			if (session != null) {
				session.setUserTyping(aImSession.isUserTyping());
			}
		}
        return valid;
    }

	/**
	 * Hands the send to appendImMessageToSession and records analytics when the message has a
	 * session. onMessageSend fires in every case, including a failed send or a missing session, so
	 * observers must rely on the returned flag.
	 */
	@Override
	public boolean sendMessage(InstantMessage aInstantMessage) {
		Log.d(TAG, "sendMessage()");

		boolean valid = false;

		ImSession aImSession = aInstantMessage.getImSession();
		if (aImSession != null) {
			valid = appendImMessageToSession(aImSession, aInstantMessage);
			collectAnalyticsData(aInstantMessage);
		} else {
			valid = false;
			Log.e(TAG, "unable to get session");
		}
		fireOnMessageSend(aInstantMessage);
		return valid;
	}

	/**
	 * Sends a group chat invitation for the session's room through the manager for the account
	 * type. Returns false for an unknown or disabled account or an unsupported type, and changes
	 * no local state either way.
	 */
	@Override
	public boolean sendInvite(ImSession aImSession, String aInstantMessage) {
		MessageReturn iMRet = new MessageReturn();
		iMRet.MessageID = "";
		iMRet.ValidSending = false;

		Log.d(TAG, "GroupChatLog sendInvite - " + aImSession.getMUCRoom() + " " + aInstantMessage);
		
		Account aAccount = mAccountsCtrl.getAccount( aImSession.getAccountId() );
		if (aAccount != null && aAccount.isEnabled()) {
			EAccountType accountType = aAccount.getType();
			switch (accountType) {
				case Sip:
					Log.d(TAG, "GroupChatLog mSIPImManager.sendGroupChatInvite - " + aInstantMessage);
					iMRet = mSIPImManager.sendGroupChatInvite(aImSession.getAccountId(), aImSession.getMUCRoom(), aInstantMessage);
					break;
				case Xmpp:
					Log.d(TAG, "GroupChatLog mXMPPImManager.sendGroupChatInvite - " + aInstantMessage);
					iMRet = mXMPPImManager.sendGroupChatInvite(aImSession.getAccountId(), aImSession.getMUCRoom(), aInstantMessage);
					break;
				default:
					break;
			}
			if (iMRet.ValidSending) {
			}
		} else {
			Log.e(TAG, "Bad accout info");
		}

		return iMRet.ValidSending;
	}
	
	/**
	 * Asks the account's manager to create the session's room and marks the room active only when
	 * the request was accepted. deleteImSession checks that flag before it leaves a room.
	 */
	@Override
	public boolean createMUCRoom(ImSession aImSession, String aRoomName, String aRoomSubject) {
		MessageReturn iMRet = new MessageReturn();
		iMRet.MessageID = "";
		iMRet.ValidSending = false;

		Log.d(TAG, "createMUCRoom createMUCRoom - " + aImSession.getMUCRoom() + " " + aRoomName + " " + aRoomSubject);
		
		Account aAccount = mAccountsCtrl.getAccount( aImSession.getAccountId() );
		if (aAccount != null && aAccount.isEnabled()) {
			EAccountType accountType = aAccount.getType();
			switch (accountType) {
				case Sip:
					Log.d(TAG, "GroupChatLog sendRoomCreationRequest - " + aRoomName + " " + aRoomSubject);
					iMRet = mSIPImManager.sendRoomCreationRequest(aImSession.getAccountId(), aImSession.getMUCRoom(), aRoomName, aRoomSubject);
					break;
				case Xmpp:
					Log.d(TAG, "GroupChatLog sendRoomCreationRequest - " + aRoomName + " " + aRoomSubject);
					// The XMPP call takes null first and the room id third, and it gets no
					// subject.
					iMRet = mXMPPImManager.sendRoomCreationRequest(aImSession.getAccountId(), null, aImSession.getMUCRoom(), aRoomName);
					break;
				default:
					break;
			}
			if (iMRet.ValidSending) {
				aImSession.setMUCRoomActive(true);
			}
		} else {
			Log.e(TAG, "Bad accout info");
		}

		return iMRet.ValidSending;
	}

	/**
	 * Publishes the presence on each enabled SIP and XMPP account. When at least one account
	 * accepts, mPresence and mForcedPresence both become this object and observers are told. When
	 * none accepts, the stored presence is kept and isPresenceChanged turns false.
	 */
	@Override
    public void updatePresence(Presence aPresence, boolean cascade) {
		Log.d(TAG, "updatePresence() - " + cascade);

		boolean valid = false;
		int matchedAccounts = 0;
		for (Account aAccount: mAccountsCtrl.getAccounts()) {
			EAccountType accountType = aAccount.getType();
			String nickname = aAccount.getNickname();
			Log.d(TAG, "foreach: " + aAccount.getId() + " " + nickname + " type: " + accountType);
			if (aAccount.isEnabled()) {
				switch (accountType) {
					case Sip:
							valid = mSIPImManager.sendPresenceUpdate(aAccount, aPresence, cascade);
						if (valid) {
							matchedAccounts++;
						}
						break;
					case Xmpp:
							valid = mXMPPImManager.sendPresenceUpdate(aAccount, aPresence, cascade);
						if (valid) {
							matchedAccounts++;
						}
						break;
					default:
						break;
				}
			}
		}
		
		// valid holds only the last account's result, so matchedAccounts decides. Example: the
		// first account accepts and the second refuses, giving valid false but matchedAccounts 1,
		// and the update is applied.
		if (valid || matchedAccounts > 0) {
			mPresence = aPresence;
			mForcedPresence = mPresence;
			fireOnPresenceUpdate(aPresence);
			mIsPresenceChanged = true;
		} else {
			mIsPresenceChanged = false;
		}
		
	}

	public boolean isPresenceChanged() {
		return mIsPresenceChanged;
	}

	/**
	 * Stores the status ordinal and the note joined by '#!#!#' in one settings transaction.
	 * Example: ordinal 3 with note 'Lunch' becomes '3#!#!#Lunch', and a null note gives '3#!#!#'.
	 * A null presence is ignored.
	 */
	@Override
	public void savePresenceToSettings(Presence aPresence) {
		if(aPresence != null) {
			String data = String.format("%s%s%s", String.valueOf(aPresence.getStatus().ordinal()),
					"#!#!#",
					aPresence.getRealPresenceNote() != null ? aPresence.getRealPresenceNote() : "");
			SettingsCtrl.SettingsUpdateTransaction updateTransaction = mSettingsCtrl.startUpdateTransaction();
			updateTransaction.set(ESetting.ImPresenceData, data);
			updateTransaction.commitUpdates();
		}
	}

	/**
	 * Returns a new presence with defaultStatus and an empty note unless settings hold a value in
	 * the savePresenceToSettings format. Example: '3#!#!#Lunch' yields the status with ordinal 3
	 * and note 'Lunch'. '3#!#!#' splits to one element, so the note stays empty.
	 */
	@Override
	public Presence getPresenceFromSettings(EPresenceStatus defaultStatus) {
		Presence presence = new Presence(null, null);
		presence.setStatus(defaultStatus);
		presence.setPresenceNote("");

		String data = mSettingsCtrl.getStr(ESetting.ImPresenceData);
		// A value that is only the separator, or that lacks it, keeps the defaults.
		if(!TextUtils.isEmpty(data) && !data.equals("#!#!#") && data.contains("#!#!#")) {
			String[] imPresenceData = data.split("#!#!#");
			presence.setStatus(getPresenceStatus(imPresenceData[0]));
			if(imPresenceData.length > 1) {
				presence.setPresenceNote(imPresenceData[1]);
			}
		}

		return presence;
	}
	
	/**
	 * Deletes the message from the database first, then from the mapped session with the same key,
	 * which must be present in the map. Observers hear of the deletion only when the database
	 * delete succeeded.
	 */
	@Override
	public boolean deleteMessage(InstantMessage aInstantMessage) {
		boolean valid;

		if ((aInstantMessage != null) && (aInstantMessage.getImSession() != null)) {
			ImSession aImSession = aInstantMessage.getImSession();

			valid = mImDbHelper.deleteImMessage(aInstantMessage);
			String key = getImSessionKey(aImSession);
			ImSession session = mSessionList.get(key);
			session.deleteInstantMessageFromSession(aInstantMessage);
			if(valid){
				fireOnMessageDeleted(aInstantMessage);
			}
		} else {
			valid = false;
			Log.e(TAG, "deleteMessage error message or imSession is null");
		}

		return valid;
	}

	/**
	 * Deletes by the session's own key; the private overload below holds the order of the map,
	 * protocol and database steps.
	 */
	@Override
	public boolean deleteImSession(ImSession aImSession) {
		String key = getImSessionKey(aImSession);

		return deleteImSession(key);
	}

	/**
	 * A new SMS session made here is returned but not added to the map or the database, because
	 * aPersist is false. A new IM session is always stored, without a list-changed event.
	 */
	@Override
	public ImSession startImSession(String aAccountId, String aRemoteAddress, ImSession.ESessionType aSessionType) {
		return getImSessionOrCreate8Param(aAccountId, aRemoteAddress, null, null, null, aSessionType, false, null);
	}

	/**
	 * The room id travels as the identity argument with no room. A non-null value therefore makes
	 * the lookup use the group chat key and, for a new session, generate a fresh room name under
	 * which the session is stored and announced.
	 */
	@Override
	public ImSession startGroupChatSession(String aAccountId, String aRemoteAddress, String aRoomId,
			ImSession.ESessionType aSessionType) {
		return getImSessionOrCreate8Param(aAccountId, aRemoteAddress, aRoomId, null, null, aSessionType, true, null);
	}

	/**
	 * Returns a copy of mPresence while the forced status agrees with it. Otherwise it returns the
	 * forced presence object itself, so callers must not change the result.
	 */
	@Override
	public Presence getPresence() {
		return (mPresence.getStatus().equals(mForcedPresence.getStatus()))?getPresenceCopy(mPresence):mForcedPresence;
	}

	/**
	 * Field-by-field copy; the account is looked up again from the presence's account id rather
	 * than carried over.
	 */
	private Presence getPresenceCopy(Presence aPresence) {
		Presence presence = null;
		if (aPresence != null) {
			presence = new Presence(aPresence.getAddress(), mAccountsCtrl.getAccount(aPresence.getAccountId()));
			presence.setImage(aPresence.getImage());
			presence.setNickname(aPresence.getNickname());
			presence.setPresenceNote(aPresence.getRealPresenceNote());
			presence.setStatus(aPresence.getStatus());
			presence.setSubscription(aPresence.isSubscribed());
		}
		return presence;
	}

	/**
	 * Lists the sessions of the current view type, newest last message first.
	 */
	@Override
	public Collection<ImSession> getAllActiveSessions() {
		List<ImSession> sessions = new ArrayList<ImSession>();
		for (ImSession session : mSessionList.values())
		{
			if (session.getSessionType() == mSessionType)
			{
				sessions.add(session);
			}
		}
		// A session without a last-message date compares equal to every other session, so the date
		// does not place it.
		Collections.sort(sessions, new Comparator<ImSession>() {
			@Override
			public int compare(ImSession object1, ImSession object2) {
				if (object1.getLastMessageDate() != null && object2.getLastMessageDate() != null)
				{
					return object2.getLastMessageDate().compareTo(object1.getLastMessageDate());
				}
				else
				{
					return 0;
				}

			}
		});
		return sessions;
	}

	/**
	 * Same ordering as getAllActiveSessions, but over sessions of every type.
	 */
	@Override
	public Collection<ImSession> getAllSessions() {
		List<ImSession> sessions = new ArrayList<ImSession>();
		for (ImSession session : mSessionList.values())
		{
			sessions.add(session);
		}
		Collections.sort(sessions, new Comparator<ImSession>() {
			@Override
			public int compare(ImSession object1, ImSession object2) {
				if (object1.getLastMessageDate() != null && object2.getLastMessageDate() != null)
				{
					return object2.getLastMessageDate().compareTo(object1.getLastMessageDate());
				}
				else
				{
					return 0;
				}

			}
		});
		return sessions;
	}

	/**
	 * Reads the stored conversations for mOwner into mSessionList on the main thread.
	 * finishedLoadSessions is the step that marks the load as done, fills the counts and starts
	 * SMS sync.
	 */
	@Override
	public void loadAllSessions() {
		Threading.executeOnMainThread(new Runnable() {
			@Override
			public void run() {
				(new ImConversationsHistory(mController, mOwner)).loadConversations(mSessionList);
			}
		});
	}

	@Override
	public void loadedSomeSessions() {
		fireOnImSessionListChanged();
	}

	@Override
	public void finishedLoadSessions() {
		mSessionsLoadedFromDB = true;
		mNumberOfUnreadIM = mImDbHelper.getNoOfUnreadMessages(ImSession.ESessionType.eIM);
		mNumberOfUnreadSMS = mImDbHelper.getNoOfUnreadMessages(ImSession.ESessionType.eSMS);
		fireOnImSessionListChanged();
		// Releases the loading lock only if this same thread took it. A lock held by another
		// thread stays held; ReentrantLock would throw if a thread that does not hold it tried to
		// unlock it.
		if (mWaitingForLoading.isHeldByCurrentThread()) {
			Log.d(TAG, "Unlocking WaitForLoading");
			mWaitingForLoading.unlock();
		}
		// Contact matching starts only after the counts are set and runs in the background. SMS
		// sync starts last, once the map is filled, so its merge sees the loaded sessions.
		checkSessionListForContacts();
		if(mSMSSyncEnabled){
			mSmsSyncCtrl.startSmsSync();
		}
	}

	/**
	 * Sets the presence of each session owned by the account (its account id equals the account
	 * nickname) to offline in place, then refreshes the list once.
	 */
	@Override
	public void disconnectedFromAccount(Account aDisconnectedAccount) {
		Log.d(TAG, "disconnectedFromAccount()");
		for (ImSession session : mSessionList.values()) {
			if (isSessionForAccount(aDisconnectedAccount, session)) {
				Presence presence = session.getPresence();
				if (presence != null) {
					presence.setStatus(EPresenceStatus.eOffline);
				}
			}
		}
		fireOnImSessionListChanged();
	}

	/**
	 * Key for sessions created with an identity. It is 'account|room' when a room is given.
	 * Otherwise it is 'account|address|identity|typeOrdinal', with the address cut at '@' and, for
	 * SMS, to its last 7 characters. Example: account 'a1', address '+15551234567@host', identity
	 * 'x', type SMS gives 'a1|1234567|x|' followed by the eSMS ordinal.
	 */
	public String getGroupChatSessionKey(String aAccountId, String aRemoteAddress, String aIdentity, 
			ImSession.ESessionType aSessionType, String aRoomId) {
		String sessionKey = null;

		if (aRoomId != null) {
			sessionKey = String.format("%s|%s", aAccountId, aRoomId);
		} else {
			if (aRemoteAddress.contains("@")) {
				aRemoteAddress = aRemoteAddress.substring(0, aRemoteAddress.indexOf("@"));
			}
			
			if (aSessionType.ordinal() == ImSession.ESessionType.eSMS.ordinal() && aRemoteAddress.length() > 7) {
				aRemoteAddress = aRemoteAddress.substring(aRemoteAddress.length() - 7);
			}
			sessionKey = String.format("%s|%s|%s|%d", aAccountId, aRemoteAddress, aIdentity, aSessionType.ordinal());
		}
		return sessionKey;
	}
	
	/**
	 * Key for ordinary sessions. It is 'account|room' when a room is given. Otherwise it is
	 * 'account|address|typeOrdinal', with the address cut at '@' and, for SMS, to its last 10
	 * characters. Example: '+15551234567@host' and '5551234567' as SMS both become '5551234567',
	 * so they share 'a1|5551234567|' plus the eSMS ordinal. The domain is always dropped, and the
	 * address must be non-null when no room is given.
	 */
	public String getImSessionKey(String aAccountId, String aRemoteAddress, ImSession.ESessionType aSessionType, String aRoomId) {
		String sessionKey = null;

		if (aRoomId != null) {
			sessionKey = String.format("%s|%s", aAccountId, aRoomId);
		} else {
			if (aRemoteAddress.contains("@")) {
				aRemoteAddress = aRemoteAddress.substring(0, aRemoteAddress.indexOf("@"));
			}
			
			if (aSessionType.ordinal() == ImSession.ESessionType.eSMS.ordinal() && aRemoteAddress.length() > 10) {
				aRemoteAddress = aRemoteAddress.substring(aRemoteAddress.length() - 10);
			}
			sessionKey = String.format("%s|%s|%d", aAccountId, aRemoteAddress, aSessionType.ordinal());
		}
		return sessionKey;
	}

	/**
	 * Returns null for a null session; otherwise it returns the key of the session's account,
	 * address, type and room, as used for sessions without an identity.
	 */
	public String getImSessionKey(ImSession aImSession) {
		String key = null;
		if (aImSession != null) {
			key = getImSessionKey(aImSession.getAccountId(), aImSession.getRemoteAddress(), aImSession.getSessionType(),
					aImSession.getMUCRoom());
		}
		return key;
	}

	/**
	 * Changing the view type announces the list again, so views refilter through
	 * getAllActiveSessions.
	 */
	public void setSessionType(ImSession.ESessionType aSession) {
		mSessionType = aSession;
		fireOnImSessionListChanged();
	}

	public ImSession.ESessionType getSessionType() {
		return mSessionType;
	}

	public int getNumberOfUnreadIMandSMSMessages() {
		return mNumberOfUnreadIM + mNumberOfUnreadSMS;
	}

	public int getNumberOfUnreadIMMessages() {
		return mNumberOfUnreadIM;
	}

	public int getNumberOfUnreadSMSMessages() {
		return mNumberOfUnreadSMS;
	}

	public ReentrantLock getImUpdateLock() {
		return mImUpdatingLock;
	}

	public ReentrantLock getLoadingLock() {
		return mWaitingForLoading;
	}

	/**
	 * Flags the message as unread in the database and increments the counter of the mapped session
	 * with the same key, which may be a different object from the message's own session. The
	 * counts are then rebuilt and the list is announced.
	 */
	public void markInstantMessageAsUnread(InstantMessage aInstantMessage) {
		ImSession aImSession = aInstantMessage.getImSession();
		aInstantMessage.setRead(false);
		mImDbHelper.updateReadForInstantMessage(aInstantMessage);
		if (aImSession != null) {
			String key = getImSessionKey(aImSession);
			ImSession session = mSessionList.get(key);
			if (session != null) {
				session.addUnreadMessage();
				updateNumberOfUnreadMessages(session.getSessionType());
				fireOnImSessionListChanged();
			}
		} else {
			Log.e(TAG, "markInstantMessageAsUnread() - ImSession is null !!!");
		}
	}

	/**
	 * Only notifies observers; nothing is written to the session or the database here.
	 */
	public void markInstantMessageAsRead(InstantMessage aInstantMessage) {
		fireOnMessageRead(aInstantMessage);
	}
	
	/**
	 * Clears the unread state with counts refreshed, then fires onImSessionRead even when the
	 * session had nothing unread or is not in the map.
	 */
	public void markImSessionAsRead(ImSession aImSession) {
		markImSessionAsRead(aImSession, true);
		fireOnImSessionRead(aImSession);
	}
	
	/**
	 * Does nothing unless the mapped session has unread messages. syncUI false skips the recount
	 * and the list event, for callers on a background thread that recount afterwards, as
	 * UpdateSMSListTask does in onPostExecute.
	 */
	protected void markImSessionAsRead(ImSession aImSession, boolean syncUI) {
		String key = getImSessionKey(aImSession);
		ImSession session = mSessionList.get(key);
		if (session != null && session.getNumberOfUnreadMessages() > 0) {
			session.resetUnreadMessages();
			mImDbHelper.markConversationAsRead(session);
			if(syncUI){
				updateNumberOfUnreadMessages(session.getSessionType());
				fireOnImSessionListChanged();
			}
		}
	}

	/**
	 * Returns a body only when exactly one unread message exists across IM and SMS. It is taken as
	 * the last message of the session that reports unread messages; otherwise the result is null.
	 */
	public String getLastUnreadMessageBodyText() {
		String returnValue = null;
		if (getNumberOfUnreadIMandSMSMessages() == 1) {
			for (ImSession session : mSessionList.values()) {
				if (session.getNumberOfUnreadMessages() > 0) {
					InstantMessage lastMessage = session.getLastMessage();
					returnValue = lastMessage.getMessage();
				}
			}
		}
		return returnValue;
	}

	/**
	 * Same rule as getLastUnreadMessageBodyText, but it returns that session's nickname.
	 */
	public String getLastUnreadMessageDisplayName() {
		String returnValue = null;
		if (getNumberOfUnreadIMandSMSMessages() == 1) {
			for (ImSession session : mSessionList.values()) {
				if (session.getNumberOfUnreadMessages() > 0) {
					returnValue = session.getNickname();
				}
			}
		}
		return returnValue;
	}

	/**
	 * Loads a session's messages from the database on first access, then returns its read-only
	 * view. A null session yields a new empty list.
	 */
	public List<InstantMessage> getMessages4Session(ImSession aImSession) {
		List<InstantMessage> messages = null;
		if (aImSession == null) {
			messages = new ArrayList<InstantMessage>();
		} else {
			if (!aImSession.areMessagesLoaded()) {
				mImDbHelper.getAllConversationMessages(aImSession);
			}
			messages = aImSession.getReadOnlyList();
		}
		return messages;
	}

	// ///////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aController) {}

	/**
	 * Detaches from every observable attached in the constructor, under the same feature flags.
	 * Then it destroys the XMPP manager singleton and this owner's database helper instance, and
	 * announces shutdown last.
	 */
	@Override
	public void shutDown() throws Throwable {
		Log.d(TAG, "shutdown()");

		mSIPImManager.detachObserver(this);
		mXMPPImManager.detachObserver(this);
		mController.getAccountsCtrl().getObservable().detachObserver(this);
		mController.getSettingsCtrl().getObservable().detachObserver(this);
		mController.getContactsCtrl().getObservable().detachObserver(this);
		if(mSMSSyncEnabled){
			mController.getSmsSyncCtrl().getObservable().detachObserver(this);
    	}
		if (mFeatureProvisioning){
			mController.getProvisioningCtrl().getObservable().detachObserver(this);
		}
		mController.getBillingCtrl().getObservable().detachObserver(this);
		
		XMPPImManager.destroyInstance();
		mXMPPImManager = null;
		ImDatabaseHelper.destroyInstance(mOwner);

		fireOnShutdown();
	}

	@Override
	public IImCtrlEvents getEvents() {
		return this;
	}

	// ////////////////////////////////////////////////////////////////////////////
	// IImManagerObserver interface methods

	@Override
	public void onRemotePartyList(String aAccountId, XmppBuddy aXmppBuddy) {
		// A roster entry only refreshes the presence of an IM session that already exists; no
		// session is created.
		String key = getImSessionKey(aAccountId, aXmppBuddy.getImAddress(), ImSession.ESessionType.eIM, null);
		ImSession session = mSessionList.get(key);
		if (session != null) {
			session.setPresence(aXmppBuddy.getPresence());
		}
	}

	/**
	 * Updates the presence of an existing IM session in place, creating a presence object if it
	 * had none, and marks it subscribed. Events for addresses without a session are dropped.
	 */
	@Override
	public void onRemotePartyPresenceStatusChanged(String aAccountId, String aRemoteAddress, EPresenceStatus aPresenceStatus,
			String aPresenceStatusNotes, EAccountType aAccountType) {
		Log.d(TAG, "onRemotePartyPresenceStatusChanged()");

		String key = getImSessionKey(aAccountId, aRemoteAddress, ImSession.ESessionType.eIM, null);
		Log.d(TAG, "session key " + key);
		ImSession session = mSessionList.get(key);

		if (session != null) {
			Log.d(TAG, "updating session " + key);
			Presence presence = session.getPresence();
            if(presence == null){
                Account account = mAccountsCtrl.getAccount(aAccountId);
                presence = new Presence(aRemoteAddress, account);
            }
			presence.setSubscription(true);
			presence.setStatus(aPresenceStatus);
			presence.setPresenceNote(aPresenceStatusNotes);
			session.setPresence(presence);
			fireOnRemotePartyPresenceUpdate(presence);
		}
	}

	/**
	 * The server reported this user's own status. Both presence fields take the same new object,
	 * so getPresence returns a copy of it, and isPresenceChanged becomes true.
	 */
	@Override
	public void onSelfPresenceStatusChanged(String aAccountId, EPresenceStatus aPresenceStatus, String aPresenceStatusNotes,
			EAccountType aAccountType) {
		Presence presence = new Presence(null, null);
		presence.setStatus(aPresenceStatus);
		presence.setPresenceNote(aPresenceStatusNotes);
		mPresence = presence;
		mForcedPresence = mPresence;
		fireOnPresenceUpdate(presence);
		mIsPresenceChanged = true;
	}

	/**
	 * Applies a vCard to the matching IM session. The avatar is always set. The nickname is the
	 * buddy's display name when a buddy exists, otherwise the vCard's formatted name.
	 */
	@Override
	public void onVCard(String aAccountId, VCard aVcard) {
		Log.d(TAG, "onVCard()");
		String remoteAddr =  aVcard.getJid();
		String accountId =  aAccountId;
		String key = getImSessionKey(accountId, remoteAddr, ImSession.ESessionType.eIM, null);
		ImSession session = mSessionList.get(key);
		if (session != null) {
			session.setContactPhoto(aVcard.getAvatar());
			String displayName = aVcard.getFormattedName();
			IBuddy buddy = mBuddyCtrl.getBuddy(aVcard.getJid(), aAccountId);
			if(buddy!=null)
				displayName=buddy.getDisplayName();
			session.setNickname(displayName);
			fireOnImSessionListChanged();
		}
	}

	@Override
	public void onImErrorResponse(String aAccountId, int aStatus, String aRemoteAddress, String aInstantMessageId) {
		Log.d(TAG, "onImErrorResponse " + aAccountId + "aStatus " + aStatus + " aRemoteAddress " + aRemoteAddress
				+ " aInstantMessageId " + aInstantMessageId);

		// A response without an address or message id cannot be matched and is ignored.
		if (TextUtils.isEmpty(aRemoteAddress) || TextUtils.isEmpty(aInstantMessageId)) {
			return;
		}
		
		EImErrorType imErrorType = EImErrorType.eNoError;
		InstantMessage instantMessage;
		BriaSipError briaSipErrorImpl = new BriaSipError(aStatus, "");

		// Removing 'sip:' lets the key match sessions stored without the scheme. Example:
		// 'sip:bob@host' gives the key address 'bob'.
		if (aRemoteAddress.contains("sip:")) {
			aRemoteAddress = aRemoteAddress.replace("sip:", "");
		}
		
		// The response does not carry the session type, so the IM key is tried first and the SMS
		// key second.
		String key = getImSessionKey(aAccountId, aRemoteAddress, ImSession.ESessionType.eIM, null);
		ImSession session = mSessionList.get(key);
		if (session == null) {
			key = getImSessionKey(aAccountId, aRemoteAddress, ImSession.ESessionType.eSMS, null);
			session = mSessionList.get(key);
		}
		
		if (session != null) {
			if (mLastMessageToBeReSent != null) {
				/* if it is a resend (and the instant message ID got changed!) - use the object when the sending was done */
				instantMessage = mLastMessageToBeReSent;
			} else {
				// An id of '-1' resolves to the session's latest message instead of an id lookup.
				if (aInstantMessageId.equals("-1")) {
					instantMessage = session.getLastMessage();
				} else {
					instantMessage = session.getInstantMessageById(aInstantMessageId);
				}
			}
			if (instantMessage != null) {
				EAccountType accountType = mAccountsCtrl.getAccount(session.getAccountId()).getType();
				switch (accountType) {
					case Sip:
						imErrorType = mSIPImManager.getImErrorType(aStatus);
						break;
					case Xmpp:
						imErrorType = mXMPPImManager.getImErrorType(aStatus);
						break;
					default:
						break;
				}
				// The pending resend is cleared only once a message was found. A response for an
				// unknown session leaves it in place for the next response.
				mLastMessageToBeReSent = null;
				
				// The failure event and the database delivery flag are written only when the
				// session accepted the update and the mapped error type is not eNoError.
				if (session.updateInstantMessageFromResponse(instantMessage, imErrorType, briaSipErrorImpl)) {
					if (imErrorType != EImErrorType.eNoError) {
						fireOnMessageDeliveryFailed(instantMessage);
						instantMessage.setDelivered(false);
						mImDbHelper.updateImMessageDeliveryState(instantMessage);
					}
				}
			} else {
				Log.e(TAG, "unexpected IM error response " + aInstantMessageId);
			}
		}
	}

	/**
	 * Stores an incoming message. It chooses IM or SMS, finds or creates a persisted session,
	 * prefixes group chat text with the sender, and writes the conversation and message to the
	 * database. Then it updates counts, analytics and observers. An empty sender or body is
	 * dropped.
	 */
	@Override
	public void onImArrived(String aAccountId, String aSender, String aNickname, String aMessage, Date aDateTime,
			String aAssertedIdentity, ImSession.ESessionType aSessionType, String callId, String aRoomId, 
			String aMsgID) {
		Log.d(TAG, "onImArrived a:"+aAccountId+" sender:"+aSender+" m:"+aMessage+" r:"+aRoomId+" cid:"+callId);
		
		if (TextUtils.isEmpty(aSender) || TextUtils.isEmpty(aMessage)) {
			return;
		}
		
		// Keeps the sender from a '+' found after the first character. Example:
		// 'sip:+15551234@host' becomes '+15551234@host'. A leading '+', or none, leaves the sender
		// unchanged.
		String remoteAddr = aSender;
		int start = aSender.indexOf("+");
		int end = aSender.length();
		if (start > 0) {
			remoteAddr = (String) aSender.subSequence(start, end);
		}

		ISettingsCtrlActions mSettingsCtrl = (ISettingsCtrlActions)mController.getSettingsCtrl().getEvents();

		boolean imPresenceEnabled = mSettingsCtrl.getBool(ESetting.ImPresence);
		boolean smsEnabled        = mSettingsCtrl.getBool(ESetting.Sms);

		// Room messages skip the choice and stay eIM with the gate open. Otherwise XMPP gives eIM.
		// With the global settings, only IM gives eIM, only SMS gives eSMS, and neither gives eIM.
		// With both on and a SIP account, the account's own flags decide; when it has both, the
		// type the protocol passed is used, or eIM if none was passed.
		ImSession.ESessionType sessionType = ImSession.ESessionType.eIM;
		
		boolean hasIMPSOrSMSEnabled = true;
		if (aRoomId == null)
		{	
			Account account = mAccountsCtrl.getAccount(aAccountId);
			if (account != null)
			{
				// The gate opens for XMPP accounts and for accounts with SMS or IM presence on;
				// otherwise the message is logged and discarded.
				hasIMPSOrSMSEnabled = account.getType().ordinal() == EAccountType.Xmpp.ordinal() ||
										account.getIsSms() || account.getIsIMPresence();
				if (account.getType().ordinal() == EAccountType.Xmpp.ordinal())
				{
					sessionType = ImSession.ESessionType.eIM;
				}
				else if (imPresenceEnabled && !smsEnabled)
				{
					sessionType = ImSession.ESessionType.eIM;
				}
				else if (!imPresenceEnabled && smsEnabled)
				{
					sessionType = ImSession.ESessionType.eSMS;
				}
				else if (!(imPresenceEnabled && smsEnabled && account != null && account.getType() == EAccountType.Sip))
				{
					sessionType = ImSession.ESessionType.eIM;
				}
				else if (account.getIsIMPresence() && !account.getIsSms())
				{
					sessionType = ImSession.ESessionType.eIM;
				}
				else if (!account.getIsIMPresence() && account.getIsSms())
				{
					sessionType = ImSession.ESessionType.eSMS;
				}
				else if (account.getIsIMPresence() && account.getIsSms())
				{
					if (aSessionType == null)
					{
						IBuddy buddy = mBuddyCtrl.getBuddy(remoteAddr, aAccountId);
						
						if (buddy != null)
							sessionType = ImSession.ESessionType.eIM;
						else 
							sessionType = ImSession.ESessionType.eIM;
					}
					else
					{
						sessionType = aSessionType;
					} 
				}
				else
				{
					sessionType = ImSession.ESessionType.eIM;
				}
			}
			else
			{
				sessionType = ImSession.ESessionType.eIM;
				// An unknown account closes the gate, so the message is dropped below.
				hasIMPSOrSMSEnabled = false;
			}

		}

		Log.d(TAG, "Session type chosen: " + sessionType);

		if (hasIMPSOrSMSEnabled) {
			// aPersist true stores and announces a new session. The room id fills the room slot,
			// so all room messages share one 'account|room' session whatever the sender.
			ImSession session = getImSessionOrCreate8Param(aAccountId, remoteAddr, null, aNickname, aAssertedIdentity, sessionType, true, aRoomId);
			// Group chat text is prefixed with the part of the sender before '@'. Example: sender
			// 'bob@conf' and text 'hi' give 'bob: hi'.
			if (aRoomId != null) {
				int index = remoteAddr.indexOf('@');
				String participant = remoteAddr;
				if (index > -1) {
					participant = remoteAddr.substring(0, index);
				}
				if (participant != null && !participant.trim().equals("")) {
					aMessage = participant + ": " + aMessage;
				}
			}
			InstantMessage			instantMessage = new InstantMessage(session, EInstantMessageType.Incoming, aMessage);
			instantMessage.setErrorType(IImManager.EImErrorType.eNoError);
			// The external id is the protocol message id when present, falling back to the call
			// id.
			if (TextUtils.isEmpty(aMsgID)) {
				Log.d(TAG, "callId: "+callId);
				instantMessage.setExternalId(callId);
			}
			else {
				Log.d(TAG, "aMsgID: "+aMsgID);
				instantMessage.setExternalId(aMsgID);
			}
			
			// The conversation row is created before the message row, and its modification time is
			// updated after the insert.
			session.addInstantMessageToSession(instantMessage);
			mImDbHelper.createImConversation(session);
			mImDbHelper.createImMessage(instantMessage);
			mImDbHelper.updateImConversationModTime(session);
			updateNumberOfUnreadMessages(sessionType);
			collectAnalyticsData(instantMessage);
			fireOnMessageReceived(instantMessage);
		} else {
			Log.d(TAG, String.format("account %s is null or has both IM & SMS disabled", aAccountId));
		}
	}

	@Override
	public void onGCStatusUpdated() {  
		fireOnImSessionListChanged();
	}

	/**
	 * Turns a participant change into a local status line in the room session. State 0 is left and
	 * 1 is joined, and both also update the participant list. State 2 is declined, and any other
	 * state adds nothing. Runs only with IM presence enabled.
	 */
	@Override
	public void onGCParticipantStatusChanged(int aState, String aAccountId, String aRoomId, String aParticipant) {
		String message = null;
		Log.d(TAG, "onGCParticipantStatusChanged s:"+aState+" a:"+aAccountId+" r:"+aRoomId+" p:"+aParticipant);

		ISettingsCtrlActions mSettingsCtrl = (ISettingsCtrlActions)mController.getSettingsCtrl().getEvents();
		
		boolean imPresenceEnabled = mSettingsCtrl.getBool(ESetting.ImPresence);
		if (imPresenceEnabled) {
			ImSession session = getImSessionOrCreate8Param(aAccountId, aParticipant, null, null, null, ImSession.ESessionType.eIM, true, aRoomId);
			Account account   = mAccountsCtrl.getAccount(aAccountId);
			if (account != null) {
				Log.d(TAG, "Account is "+account.getAccountName()+" "+account.getDomain()+" "+account.getUserName());
				// A notification about the user's own 'user@domain' is ignored, although the room
				// session has already been found or created above.
				if (aParticipant.equals(account.getUserName()+"@"+account.getDomain())) {
					Log.d(TAG, "Notification from myself. Ignore");
					return;
				}
			}
			int index = aParticipant.indexOf('@');
			if (index > -1) {
				aParticipant = aParticipant.substring(0, index);
			}
			if (aState == 0) {
				message = LocalString.getStr(Utils.getResourceStringId("tParticipantLeft"), aParticipant);
				session.addRemoveParticipant(aParticipant, false);
			} else if  (aState == 1) {
				message = LocalString.getStr(Utils.getResourceStringId("tParticipantJoined"), aParticipant);
				session.addRemoveParticipant(aParticipant, true);
			} else if  (aState == 2) {
				message = LocalString.getStr(Utils.getResourceStringId("tParticipantDeclined"), aParticipant);
			}

			if (message != null) {
				// This local line is added to the session and announced but not written to the
				// database.
				InstantMessage instantMessage = new InstantMessage(session, EInstantMessageType.Local, "("+message+")");
				instantMessage.setErrorType(IImManager.EImErrorType.eNoError);
				session.addInstantMessageToSession(instantMessage);
				fireOnMessageReceived(instantMessage);
			}
		} 
	}
	
	/**
	 * Handles an invitation like onImArrived does a message. The room session is created or found
	 * and marked active, and the invitation text is added as an incoming message kept in memory
	 * only.
	 */
	@Override
	public void onInviteArrived(String aAccountId, String aRoomId, String aSender, String aNickname, String aMessage, Date aDateTime,
			String aAssertedIdentity, ImSession.ESessionType aSessionType) {
		Log.d(TAG, "onInviteArrived account: " + aAccountId + " room:" + aRoomId + " from:" + aSender + " msg:" + aMessage);
		if (TextUtils.isEmpty(aSender) || TextUtils.isEmpty(aMessage)) {
			return;
		}
		
		// Here the '+' itself is dropped: start is the index after it, so 'x+bob@host' gives
		// 'bob@host'. With no '+', start is 0 and the sender is kept whole.
		String remoteAddr = aSender;
		int start = aSender.indexOf("+") + 1;
		int end = aSender.length();
		if (start > 0) {
			remoteAddr = (String) aSender.subSequence(start, end);
		}

		ISettingsCtrlActions mSettingsCtrl = (ISettingsCtrlActions)mController.getSettingsCtrl().getEvents();
		boolean imPresenceEnabled = mSettingsCtrl.getBool(ESetting.ImPresence);
		
		ImSession.ESessionType sessionType = ImSession.ESessionType.eIM;
		Log.d(TAG, "Session type chosen: " + sessionType);

		if (imPresenceEnabled) {
			ImSession session = getImSessionOrCreate8Param(aAccountId, remoteAddr, null, aNickname, aAssertedIdentity, sessionType, true, aRoomId);
			session.setMUCRoomActive(true);
			if (remoteAddr != null) {
				int index = remoteAddr.indexOf('@');
				if (index > -1) {
					String participant = remoteAddr.substring(0, index);
					participant = participant.trim();
					aMessage = participant + ": " + aMessage;
				}
			}
			
			InstantMessage instantMessage = new InstantMessage(session, EInstantMessageType.Incoming, aMessage);
			instantMessage.setErrorType(IImManager.EImErrorType.eNoError);
			session.addInstantMessageToSession(instantMessage);
			fireOnMessageReceived(instantMessage);
		} else {
			Log.d(TAG, String.format("account %s is null or has both IM & SMS disabled", aAccountId));
		}
	}

	@Override
	public void onTypingMessage(String aAccountId, String aRemoteAddress, int aTypingState, String aAssertedIdentity) {

				// Looks for the IM session of this address, falling back to the asserted identity.
				// Any state above 0 counts as typing.
				String key = getImSessionKey(aAccountId, aRemoteAddress, ImSession.ESessionType.eIM, null);
				ImSession session = mSessionList.get(key);
				if (session == null) {
					session = getImSessionByAssertedIdentity(aAccountId, aAssertedIdentity, ImSession.ESessionType.eIM);
				}

				if (session != null) {
					session.setUserTyping(aTypingState > 0);
					fireOnTypingMessage(session);
				}
	}

	@Override
	public void onSubscriptionRequest(String aAccountId, String aRemoteAddress, String aNickName) {}

	@Override
	public void onItemSubscribed(String aAccountId, String aRemoteAddress) {}

	@Override
	public void onItemAdded(String aAccountId, XmppBuddy aXmppBuddy, String aRessourceInterested, int flags) {}

	@Override
	public void onItemUpdated(String aAccountId, String aRemoteAddress, String aCommonName, String aNickname, int errCode) {
		// A roster rename updates only an existing IM session's nickname, using the common name.
		String key = getImSessionKey(aAccountId, aRemoteAddress, ImSession.ESessionType.eIM, null);
		ImSession session = mSessionList.get(key);
		if (session != null) {
			session.setNickname(aCommonName);
		}
	}

	@Override
	public void onItemRemoved(String aAccountId, String aRemoteAddress) {
		// A roster removal deletes the IM session for that address, including its stored
		// conversation.
		String sessionKey = getImSessionKey(aAccountId, aRemoteAddress, ImSession.ESessionType.eIM, null);
		deleteImSession(sessionKey);
	}

	@Override
	public void onConnect(String aAccountId) {
		// Each connection republishes the stored presence unless passive presence is on. The
		// current status is the fallback when settings hold none.
		if(!mSettingsCtrl.getBool(ESetting.FeaturePassivePresence)){
			updatePresence(getPresenceFromSettings(mPresence.getStatus()), false);
		}
	}

	@Override
	public void onDisconnect(String aAccountId, int aReason) {}

	@Override
	public void onError(String aDestinationAddress, String aCallId, String aAssertedId, int aError, BriaError aInfo) {
		// Finds the session by the SMS key first, then the IM key, and the message by call id.
		// Observers get onError whenever the session exists, with eNoError and a null message when
		// the message is not found.
		EImErrorType imErrorType = EImErrorType.eNoError;
		String sessionKey = getRealSessionKey(aDestinationAddress, aAssertedId);
		ImSession session = mSessionList.get(sessionKey);
		if (session != null) {
			InstantMessage instantMessage = session.getInstantMessageById(aCallId);
			if (instantMessage != null) {
				EAccountType accountType = mAccountsCtrl.getAccount(session.getAccountId()).getType();
				switch (accountType) {
					case Sip:
						imErrorType = mSIPImManager.getImErrorType(aError);
						break;
					case Xmpp:
						imErrorType = mXMPPImManager.getImErrorType(aError);
						break;
					default:
						break;
				}
			}
			fireOnError(imErrorType, aInfo, instantMessage);
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onAccountStatusChanged(Account aAccount, EAccountStatus aStatus, int aSipcode, String aDisplayText) {
		// Counts enabled active accounts that can carry IM. A SIP account needs the IMPS app
		// feature, the IM presence setting and its own IM presence flag; an XMPP account needs
		// only the app feature.
		int sipImEnabledAccounts = 0;
        
		boolean imApplicationEnabled = ((ISettingsCtrlActions)mController.getSettingsCtrl().getEvents()).checkAppFeature(ESetting.FeatureImps);
		boolean imPresenceEnabledInSettings = ((ISettingsCtrlActions)mController.getSettingsCtrl().getEvents()).getBool(ESetting.ImPresence);
		
		List<Account> accounts = mAccountsCtrl.getActiveAccounts(EAccountType.Sip, EAccountType.Xmpp);

		 for (Account account: accounts) {
			EAccountType accountType = account.getType();
			if (account.isEnabled()) {
				switch (accountType) {
				case Sip:
					boolean sipImEnabled = imApplicationEnabled && imPresenceEnabledInSettings && account.getIsIMPresence();
					if (sipImEnabled) {
						sipImEnabledAccounts++;
					}
					break;
				case Xmpp:
					if (imApplicationEnabled) {
						sipImEnabledAccounts++;
					}
					break;
					default:
						break;
				}
			}
		}

		// With no IM-capable account, the presence is forced offline. Otherwise a newly registered
		// account republishes the stored presence unless passive presence is on.
		if (sipImEnabledAccounts == 0) {
					mForcedPresence = new Presence(null, null);
					mForcedPresence.setStatus(EPresenceStatus.eOffline);
					mIsPresenceChanged = true;
					fireOnPresenceUpdate(mForcedPresence);
		} else if (!mSettingsCtrl.getBool(ESetting.FeaturePassivePresence) && aStatus == EAccountStatus.Registered){
			updatePresence(getPresenceFromSettings(mPresence.getStatus()), false);
		}

		// Any status other than Registered sets this SIP account's session presences to unknown;
		// removeAccountStatusChange ignores other account types.
		if (aStatus != EAccountStatus.Registered) { 
			removeAccountStatusChange(aAccount);
		}
	}

	@Override
	public void onPrimaryAccountChanged(Account aAccount) {}

	@Override
	public void onAccountVMNumberChanged(VoiceMail aVoiceMail) {}

	@Override
	public void onVpnConnectionFailed(int aErrorCode, String aErrorText) {}

	@Override
	public void onAccountChangedDeletedOrAdded(Account aAccount) {
		// A null lookup by nickname means the account was deleted, so its SIP sessions' presences
		// become unknown.
		Account account = mAccountsCtrl.getAccount(aAccount.getNickname());
		if (account == null) {//if account was deleted
			removeAccountStatusChange(aAccount);
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	// ISmsSyncCtrlObserver interface methods
	
	@Override
	public void onSmsThreadsRetrieved(SmsThreadsParsedResult aResponse) {
		Log.d(TAG, "Received SMS thread list from server for synchronization");
		// The thread list is reversed before either path. Version 2 responses merge on an
		// AsyncTask; other versions merge synchronously on the calling thread.
		aResponse.reverseThreads();
		if (aResponse.apiVersion == 2) {
			UpdateSMSListTask UpdateSMSListTask = new UpdateSMSListTask(aResponse);
			UpdateSMSListTask.execute();
		} else {
			threadListReceivedFromWebService(aResponse.getThreads());
		}
	}

	@Override
	public void onSmsMessagesOlderOrEqualRetrieved(SmsMessagesParsedResult aResponse, String aThreadId) {
		// Drops the final entry before merging. This matches the requested - 1 count that
		// UpdateSMSThreadTask uses to judge a page full.
		aResponse.removeLastMessage();
		UpdateSMSThreadTask updateSMSThreadTask = new UpdateSMSThreadTask(aResponse, aThreadId);
		updateSMSThreadTask.execute();
	}

	@Override
	public void onFailedToRetrieveSmsMessagesOlderOrEqual(String aThreadId) {
		// The thread's session stops querying, and observers get the messages-added event even
		// though nothing was added.
		failedToReceiveMessagesFromWebService(aThreadId);
	}
	
	@Override
	public void onSmsSyncFailed(SmsSyncController.ESmsSyncFailureReason reason) {
	}

	@Override
	public void onSmsSyncSucceeded() {
	}

	@Override
	public void onSmsSyncPaused() {
	}

	@Override
	public void onSmsSyncResumed() {
	}
	
	// ////////////////////////////////////////////////////////////////////////////
	// ISettingsObserver interface methods

	@Override
	public void onSettingsChanged(Set<ESetting> settingSet) {
		refreshIMPSStuff(settingSet, false);
	}
	
	/**
	 * forceRefresh, used after an IMPS purchase, re-reads both settings as if both had changed. A
	 * null set without force does nothing.
	 */
	private void refreshIMPSStuff(Set<ESetting> settingSet, boolean forceRefresh){
		boolean update = false;
		if (forceRefresh || settingSet != null){
			if (forceRefresh || settingSet.contains(ESetting.ImPresence)) {
		    	mIMPSEnabled = mSettingsCtrl.getBool(ESetting.ImPresence);
		    	updateNumberOfUnreadMessages(ESessionType.eIM);
		    	// Turning IM presence off publishes offline on all accounts; updatePresence stores
		    	// it when any account accepts.
		    	if (!mIMPSEnabled) {
		    		Presence presence = new Presence(null, null);
		    		presence.setStatus(EPresenceStatus.eOffline);
		    		presence.setPresenceNote("");
		    		updatePresence(presence, false);
		    	}
		    	update = true;
		    }
		    if (forceRefresh || settingSet.contains(ESetting.Sms)) {
		    	mSMSEnabled = mSettingsCtrl.getBool(ESetting.Sms);
				// The SMS setting alone picks the view: on shows SMS sessions and off shows IM,
				// whatever the IM setting is. setSessionType also fires its own list event.
				if (mSMSEnabled) {
					setSessionType(ESessionType.eSMS);
				} else {
					setSessionType(ESessionType.eIM);
				}
				updateNumberOfUnreadMessages(ESessionType.eSMS);
				update = true;
		    }
		    Log.v(TAG, "Fire UI event if needed - " + update);
			if(update) fireOnImSessionListChanged();
		}
	}
	
    /**
     * Matches every session to a contact off the main thread and announces the list on the main
     * thread if anything changed. checkImSessionForContact returns false only for a null session,
     * so any non-empty map leads to one announcement.
     */
    class CheckSessionListForContactsTask extends AsyncTask<Void,Void,Boolean>
    {
    	private boolean lbHasChanges = false;
    	@Override
    	protected Boolean doInBackground(Void... params)
    	{
			Log.v(TAG, "Background Task: Matching IM sessions with contacts");
			for (ImSession lImSession : mSessionList.values())
			{
				lbHasChanges |= checkImSessionForContact(lImSession);
			}
			Log.v(TAG, "Background Task: Finished matching IM sessions with contacts - "+lbHasChanges);
    		return null;
    	}

    	@Override
    	protected void onPostExecute(Boolean aResult)
    	{
    		if (lbHasChanges) fireOnImSessionListChanged();
    	}
    }
    
	@Override
	public void onContactListChanged() {}

	@Override
	public void onContactsLoaded() {}
    
    private void checkSessionListForContacts() {
		CheckSessionListForContactsTask lTask = new CheckSessionListForContactsTask();
		lTask.execute();
    }
    
    private boolean isSessionForAccount(Account aAccount, ImSession aImSession) {
    	// A session belongs to an account when its account id equals the account's nickname.
    	return aAccount.getNickname().equals(aImSession.getAccountId());
    }

	@Override
	public void onContactDeleted() {
		
	}

	@Override
	public void onPhoneNumberListUpdated() {
		checkSessionListForContacts();
	}

	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState aState) {
		// LoggedIn reads the owner from settings and selects that owner's database helper. A
		// different owner, including the first login after null, clears the map and reloads it;
		// the same owner only resumes SMS sync. LoggedOut pauses sync and destroys the helper
		// instance for that owner.
		if (aState == EProvisioningLoginState.LoggedIn) {
			String previousOwner = mOwner != null ? new String(mOwner) : null;
			mOwner = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
			mImDbHelper = ImDatabaseHelper.getInstance(mController, mOwner);
			if (!TextUtils.equals(previousOwner, mOwner)) {
				mSessionList.clear();
				loadAllSessions();
			} else if (mSMSSyncEnabled) {
				mSmsSyncCtrl.startSmsSync();
			}
		} else if (aState == EProvisioningLoginState.LoggedOut) {
			if (mSMSSyncEnabled) {
				mSmsSyncCtrl.pauseSmsSync();
			}
			ImDatabaseHelper.destroyInstance(mOwner);
		}
	}

	@Override
	public void onProvisioningError(ProvisioningError aError) {}

	// ////////////////////////////////////////////////////////////////////////////
	// Private methods

    private boolean checkImSessionForContact(ImSession aImSession)
    {
    	// Fills a session's contact id, nickname and photo from the best match. SMS and SIP
    	// sessions try the directory controller first, when its settings flag is on and no contact
    	// id is set, then local contacts by number. Any session then falls back to a lookup by
    	// remote address. A non-XMPP session finally falls back to an XMPP buddy with that phone
    	// number.
    	if (aImSession == null) return false;

		ContactDataBase contact = null;

		if(aImSession.getSessionType() == ESessionType.eSMS ||
					aImSession.getAccountType() == EAccountType.Sip) {
			
			// The first directory hit, by full address or else by the part before '@', supplies
			// presence, name and photo and ends the search with true.
			if(mSettingsCtrl.genbandEnabled() && aImSession.getContactId() <= 0){
				IGenbandContactCtrlEvents genbandCtrl = (IGenbandContactCtrlEvents) mController.getGenbandContactCtrl().getEvents();
				String address = aImSession.getRemoteAddress();
				
				List<GenbandContactDataObject> contacts = genbandCtrl.getContactByAddressAndPhone(address, aImSession.getAccountId());
				
				if((contacts == null || contacts.isEmpty()) && address != null && address.contains("@")){
					contacts = genbandCtrl.getContactByAddressAndPhone(address.substring(0, address.indexOf("@")), aImSession.getAccountId());
				}
				
				GenbandContactDataObject item = null;

				if(contacts != null && !contacts.isEmpty()) {
					item = contacts.get(0);
				}
				 

				if(item != null){
					aImSession.setPresence(item.getPresence());
					aImSession.setNickname(item.getDisplayName());
					aImSession.setContactPhoto(item.getPhotoBitmap(null));
				
					return true;
				}
			}
			if (aImSession.getContactId() <= 0 ) {
				// A user part starting with '+' is looked up without the '+' first and then with
				// it. Example: '+15551234' searches '15551234', then '+15551234'.
				if (aImSession.getUser().indexOf("+") == 0){
					contact = mContactsCtrl.getBaseContactDataForNumber(aImSession.getUser().substring(1));
					if(contact == null){
						contact = mContactsCtrl.getBaseContactDataForNumber(aImSession.getUser());
					}
				}
				else {
					contact = mContactsCtrl.getBaseContactDataForNumber(aImSession.getUser());
				}
			} else {
				if (aImSession.getUser().indexOf("+") == 0){
					contact = mContactsCtrl.getBaseContactDataForNumber(aImSession.getUser().substring(1));
					if(contact == null){
						contact = mContactsCtrl.getBaseContactDataForNumber(aImSession.getUser());
					}
				}
				else {
					contact = mContactsCtrl.getBaseContactDataForNumber(aImSession.getUser());
				}
				
				// A linked session whose number no longer matches a contact is reset to -1.
				if(contact == null){
					aImSession.setContactId(-1);
				}
			}
		}
		
		// The address lookup runs for any contact id of -1 or above when no number match was
		// found.
		if (contact == null && -1 <= aImSession.getContactId() ) {//no one of matchers above worked
			contact = mContactsCtrl.getBaseContactById(mContactsCtrl.getContactID(aImSession.getRemoteAddress()));	
		}
		
		if (contact != null) {
			aImSession.setContactId(contact.getId());
			aImSession.setNickname(contact.getDisplayName());
			aImSession.setContactPhoto(contact.getPhoto());
		} else {
			// Without a contact, a non-XMPP session takes an XMPP buddy's name and photo when one
			// has this phone number; otherwise its name and photo are cleared. The contact id
			// becomes -1 in both cases.
			if (aImSession.getAccountType() != EAccountType.Xmpp) {
				IBuddy buddy = mBuddyCtrl.getXmppBuddyByPhoneNumber(aImSession.getUser());
				if (buddy != null) {
					aImSession.setContactId(-1);
					aImSession.setNickname(buddy.getDisplayName());
					aImSession.setContactPhoto(buddy.getPresence().getImage());
					return true;
				} else {				
					aImSession.setContactId(-1);
					aImSession.setNickname(null);
					aImSession.setContactPhoto(null);
				}
			}
		}
		return true;
    }

	/**
	 * Sets the presence of each session of this SIP account to unknown and announces each
	 * presence. The list is announced once afterwards if any changed. Other account types are left
	 * alone.
	 */
	private void removeAccountStatusChange(Account aAccount) {
		if (aAccount.getType() == EAccountType.Sip) {
		    // remove status change from all active sessions
		    boolean changed = false;
		    for (ImSession session : mSessionList.values()) {
		        if (isSessionForAccount(aAccount, session)) {
		            Presence presence = session.getPresence();
		            if (presence != null) {
		                presence.setStatus(EPresenceStatus.eUnknown);
		                fireOnRemotePartyPresenceUpdate(presence);
		                changed = true;
		            }
		        }
		    }
		    if (changed) {
		        fireOnImSessionListChanged();
		    }
		}
	}

	/**
	 * Rebuilds both unread totals, from the database when a helper exists or by summing sessions
	 * otherwise. It zeroes a disabled type and fires only the total for aSessionType. Example: 3
	 * IM and 2 SMS unread with SMS disabled sets the SMS count to 0, so a call for eSMS fires 0
	 * and one for eIM fires 3.
	 */
	private void updateNumberOfUnreadMessages(ESessionType aSessionType) {
		mNumberOfUnreadIM  = 0;
		mNumberOfUnreadSMS = 0;
		if (mImDbHelper != null)
		{
			mNumberOfUnreadIM  = mImDbHelper.getNoOfUnreadMessages(ESessionType.eIM);
			mNumberOfUnreadSMS = mImDbHelper.getNoOfUnreadMessages(ESessionType.eSMS);
		}
		else
		{
			for (ImSession aImSession : mSessionList.values()) {
				if (aImSession.getSessionType() == ESessionType.eIM) {
					mNumberOfUnreadIM = mNumberOfUnreadIM + aImSession.getNumberOfUnreadMessages();
				} else {
					mNumberOfUnreadSMS = mNumberOfUnreadSMS + aImSession.getNumberOfUnreadMessages();
				}
			}
		}

		if (!mIMPSEnabled){
			mNumberOfUnreadIM = 0;
		}

		if (!mSMSEnabled){
			mNumberOfUnreadSMS = 0;
		}

		int NumberOfUnreadMessages = mNumberOfUnreadIM;
		if (aSessionType == ESessionType.eSMS) {
			NumberOfUnreadMessages = mNumberOfUnreadSMS;
		}
		fireOnUnreadMessageNumberUpdated(NumberOfUnreadMessages, aSessionType);
	}

	public int getNumberOfGroupChatSessions() {
        int matchCount = 0;
        if (mSessionList != null) {
            for (ImSession aImSession: mSessionList.values()) {
                if (aImSession.getMUCRoom() != null) {
                	matchCount = 1;
                	break;
                }
            }
        }
        return matchCount;
	}

	public void setGroupChatSessionsInactive(String aAccountId) {
        if (mSessionList != null) {
            for (ImSession aImSession: mSessionList.values()) {
                if (aImSession.getMUCRoom() != null && aAccountId.equals(aImSession.getAccountId())) {
                	aImSession.setMUCRoomActive(false);
                }
           }
        }
	}

	/**
	 * Marks the first session in this room active. It returns that session's last message time
	 * plus one second as a UTC 'yyyy-MM-ddTHH:mm:ssZ' string; a last message at 10:15:30 UTC gives
	 * a string ending 'T10:15:31Z'. Returns null when the room id is null or no session has that
	 * room.
	 */
	public String updateGroupChatStatus(String aRoomId) {
		String lastDate = null;
		if (aRoomId != null) {
	        for (ImSession aImSession: mSessionList.values()) {
	            if (aImSession.getMUCRoom() != null && aRoomId.equals(aImSession.getMUCRoom())) {
	            	aImSession.setMUCRoomActive(true);
	            	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	            	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	            	// The date is cloned so that adding the second leaves the session's own last
	            	// message date unchanged.
	            	Date lastDateTmp = (Date) aImSession.getLastMessageDate().clone();
	            	lastDateTmp.setSeconds(lastDateTmp.getSeconds() + 1);
	            	lastDate = sdf.format(lastDateTmp);
	            	break;
	            }
	        }
		}
    	return lastDate;
	}

	/**
	 * Local messages are only appended to the given session, with no send and no storage. Other
	 * messages go through the account's manager, and only an accepted send stores the message. The
	 * result is the manager's acceptance, and false for a missing or disabled account.
	 */
	private boolean appendImMessageToSession(ImSession aImSession, InstantMessage aInstantMessage) {
		Log.d(TAG, "appendImMessageToSession("+aImSession.getRemoteAddress()+", "+aImSession.getAccountId()+")");
		boolean ok = false;

		if (aInstantMessage.getMessageType() == EInstantMessageType.Local) {
			Log.d(TAG, "appendImMessageToSession("+aImSession.getRemoteAddress()+", "+aImSession.getAccountId()+")");
			aImSession.addInstantMessageToSession(aInstantMessage);
			ok = true;
		} else {
			MessageReturn iMRet = new MessageReturn();
			iMRet.MessageID = "";
			iMRet.ValidSending = false;
			Account aAccount = mAccountsCtrl.getAccount( aImSession.getAccountId() );

			if (aAccount != null && aAccount.isEnabled()) {
				EAccountType accountType = aAccount.getType();
				switch (accountType) {
					case Sip:
						if (aInstantMessage.getImSession().getSessionType() == ESessionType.eSMS) {
							sendAnalyticsReport(EAnalyticsEvents.EAnalyticsEvent_SendSMS);
						}

						iMRet = mSIPImManager.sendInstantMessage(aInstantMessage, aImSession.getMUCRoom());


						break;
					case Xmpp:
						iMRet = mXMPPImManager.sendInstantMessage(aInstantMessage, aImSession.getMUCRoom());
						break;
					default:
						break;
				}
				// The id returned by the manager becomes the message's external id before the
				// message is stored.
				if (iMRet.ValidSending) {
					aInstantMessage.setExternalId(iMRet.MessageID);
					String key = getImSessionKey(aImSession.getAccountId(), aImSession.getRemoteAddress(), aImSession.getSessionType(), aImSession.getMUCRoom());
					// putIfAbsent keeps any session already stored under this key, and the message
					// is appended to that mapped object, which may differ from aImSession.
					mSessionList.putIfAbsent(key, aImSession);
					ImSession session = mSessionList.get(key);
					session.addInstantMessageToSession(aInstantMessage);
					mImDbHelper.createImConversation(session);
					mImDbHelper.createImMessage(aInstantMessage);
					mImDbHelper.updateImConversationModTime(session);
					fireOnMessageQueued(aInstantMessage, iMRet.MessageID);
				}
			} else {
				Log.e(TAG, "Bad accout info");
			}

			ok = iMRet.ValidSending;
		}
		return ok;
	}

	/**
	 * Resends an outgoing message through its account's manager without adding it to the session
	 * or the database again. Incoming and local messages return false.
	 */
	public boolean resendFailedMessage(InstantMessage aInstantMessage) {
		ImSession aImSession = aInstantMessage.getImSession();
		Log.d(TAG, "ResendFailedMessage("+aImSession.getRemoteAddress()+", "+aImSession.getAccountId()+")");

		boolean ok = false;

		if (aInstantMessage.getMessageType() == EInstantMessageType.Outgoing) {
			MessageReturn iMRet = new MessageReturn();
			iMRet.MessageID = "";
			iMRet.ValidSending = false;
			Account aAccount = mAccountsCtrl.getAccount( aImSession.getAccountId() );
			if (aAccount != null && aAccount.isEnabled()) {
				EAccountType accountType = aAccount.getType();
				switch (accountType) {
					case Sip:
						if (aInstantMessage.getImSession().getSessionType() == ESessionType.eSMS) {
							sendAnalyticsReport(EAnalyticsEvents.EAnalyticsEvent_SendSMS);
						}
						// Remembered before sending, so an error response that arrives under a new
						// message id is still applied to this message.
						mLastMessageToBeReSent = aInstantMessage;						
						iMRet = mSIPImManager.sendInstantMessage(aInstantMessage, aImSession.getMUCRoom());
						break;
					case Xmpp:
						mLastMessageToBeReSent = aInstantMessage;
						iMRet = mXMPPImManager.sendInstantMessage(aInstantMessage, aImSession.getMUCRoom());
						break;
					default:
						break;
				}
			} else {
				Log.e(TAG, "Bad accout info");
			}
			ok = iMRet.ValidSending;
		}
		return ok;
	}

	/**
	 * Persists a new session without announcing it and passes lastStamp through to the session
	 * constructor.
	 */
	@Override
	public ImSession getImSessionOrCreateNew(String aAccountId, String aRemoteAddress,
			ImSession.ESessionType aSessionType, int lastStamp, String aRoomId) {
		return getImSessionOrCreate10Param(aAccountId, aRemoteAddress, null, null, null, aSessionType, true, false, aRoomId, lastStamp);
	}
	
	/**
	 * aPersist sets both storing and announcing for a new session.
	 */
	private ImSession getImSessionOrCreate8Param(
			String aAccountId, String aRemoteAddress, String aIdentity,
			String aNickname, String aAssertedIdentity, 
			ImSession.ESessionType aSessionType, boolean aPersist, String aRoomId) {
		return getImSessionOrCreate10Param(aAccountId, aRemoteAddress, aIdentity, aNickname, 
				aAssertedIdentity, aSessionType, aPersist, aPersist, aRoomId, null);
	}

	/**
	 * Finds or creates the session for these parameters, returning null for an empty or unknown
	 * account id. A hit refreshes the stored remote address; a miss tries the asserted identity,
	 * then builds a new session. The new session is stored and written to the database when
	 * aPersist is set or the type is eIM, and announced then only if aNotify is true.
	 */
	private ImSession getImSessionOrCreate10Param(
			String aAccountId, String aRemoteAddress, String aIdentity,
			String aNickname, String aAssertedIdentity, 
			ImSession.ESessionType aSessionType, boolean aPersist, boolean aNotify, String aRoomId, Integer lastStamp) {
		ImSession session = null;

		Log.d(TAG,"getImSessionOrCreateNew account:"+aAccountId+" remoteAddress:"+aRemoteAddress+" remoteAddress2:"+aIdentity
				+" remoteName:"+aNickname+" sessionType:"+aSessionType+" room:"+aRoomId);

		if (TextUtils.isEmpty(aAccountId)) {
			Log.e(TAG, "Invalid Account info");
		} else {
			Account account = mAccountsCtrl.getAccount(aAccountId);
			if (account == null) {
				Log.e(TAG, "Invalid Account " + aAccountId);
			} else {
				// For the sessionKey to be 'pure'
				aRemoteAddress = fixAddress(aRemoteAddress, account);

				String aSessionKey = getImSessionKey(aAccountId, aRemoteAddress, aSessionType, aRoomId);
				// Any non-null identity switches to the group chat key, which includes the
				// identity and cuts SMS numbers to 7 characters.
				if (aIdentity != null) {
					aSessionKey = getGroupChatSessionKey(aAccountId, aRemoteAddress, aIdentity, aSessionType, aRoomId);
				}
				
				Log.d(TAG, "Session key: "+aSessionKey);

				session = mSessionList.get(aSessionKey);

				if (session != null) {
					Log.d(TAG, "Session key exists: "+aSessionKey);
					if(!session.getRemoteAddress().equals(aRemoteAddress))
					{ //Session objects may have a stale remote address
						session.setRemoteAddress(aRemoteAddress); 
					}
				} else {		
					session = getImSessionByAssertedIdentity(aAccountId, aAssertedIdentity, aSessionType);
					Log.d(TAG, "Found session? - "+(session != null));
					
					if (session == null) {
						Log.d(TAG, "creat New Session");
						
						if (lastStamp != null) {
							session = new ImSession(account, aRemoteAddress, aSessionType, lastStamp);
						} else {
							session = new ImSession(account, aRemoteAddress, aSessionType);
						}
						session.setRemoteName(aNickname);
						session.setMUCRoom(aRoomId);
						if (aIdentity != null) {
							String strDeviceId = Utils.getDeviceId();
							UUID uuid;
							try {
								// A name-based UUID from the device id is the same on every call
								// on one device; a random UUID is used only if encoding fails.
								// Appending the millisecond clock below makes room names from one
								// device differ unless two are made in the same millisecond.
								uuid = UUID.nameUUIDFromBytes(strDeviceId.getBytes("utf8"));
							} catch (Exception e) {
								Log.e(TAG, "Error - using random uuid");
								uuid = UUID.randomUUID();
							}
							String domain = XmppManager.getGroupChatServer(account.getDomain());

							// Now find a way to pack the 128 bits into an <user>@server) formatted string
							String roomId1 = uuid.toString();
							Log.i(TAG, "roomId1 - " + roomId1);
							
							String roomId2 = roomId1.replaceAll("-","");
							Log.i(TAG, "roomId2 - " + roomId2);
							
							// The room name is the 32 hex digits of the UUID without dashes, then
							// the millisecond clock, then '@' and the group chat server for the
							// account's domain.
							roomId2 = roomId2 + System.currentTimeMillis() + "@" + domain;
							
							session.setMUCRoom(roomId2);
							// The key is rebuilt with the generated room, so the session is stored
							// as 'account|room'.
							aSessionKey = getGroupChatSessionKey(aAccountId, aRemoteAddress, aIdentity, aSessionType, roomId2);
						} else {
							// Sessions without an identity take presence and names from the buddy
							// list before contact matching.
							populateImSession(session);
						}
						checkImSessionForContact(session);
						// A new SMS session with aPersist false is returned unstored; callers such
						// as UpdateSMSListTask then put it in the map themselves.
						if (aPersist || aSessionType == ESessionType.eIM) 
						{
							mSessionList.put(aSessionKey, session);  
							mImDbHelper.createImConversation(session);
							if (aNotify)
							{
								fireOnImSessionListChanged();
							}
						}
					}
				}
			}
		}

		return session;
	}

	private String fixAddress(String aRemoteAddress, Account account)
	{
		if (aRemoteAddress.contains("@")) {
			// valid remote adress
			if (account != null) {
				// account not null
				int endIndex = aRemoteAddress.indexOf("@");
				if (endIndex > -1) {
					// all the right conditions are met
					String checkDomain = aRemoteAddress.substring(endIndex + 1);
					Log.e(TAG, "Checking replace: " + account.getNickname() + " " + checkDomain);
					boolean hasIPAddress = true;
					for (int i = 0; i < checkDomain.length(); i++) {
						String myCh = "" + checkDomain.charAt(i);
						String stringToCheck = "0123456789.";
						if (!stringToCheck.contains(myCh)) {
							hasIPAddress = false;
							break;
						}
					}
					if (hasIPAddress) {
						String domainName = account.getDomain();
						Log.e(TAG, "replace domain with " + domainName);
						aRemoteAddress = String.format(
								"%s@%s",
								aRemoteAddress.substring(0, endIndex),
								account.getDomain());
					}
				}
			}
		} else {
			if (account != null) {
				aRemoteAddress = String.format("%s@%s", aRemoteAddress, account.getDomain());
			}
		}
		return aRemoteAddress;
	}

	/**
	 * Builds 'user@domain' from a SIP asserted identity, dropping ';' parameters from the parsed
	 * domain, and looks it up with the ordinary key. An empty identity gives null.
	 */
	private ImSession getImSessionByAssertedIdentity(String aAccountId, String aAssertedIdentity, ImSession.ESessionType aSessionType) {
		ImSession session = null;

		if (!TextUtils.isEmpty(aAssertedIdentity)) {
			SipUri.ParsedSipContactInfos parsed = SipUri.parseSipContact(aAssertedIdentity);
			String[] remoteAddrParts = parsed.domain.split(";");
			String assertedIdentity = parsed.userName + "@" + remoteAddrParts[0];
			String sessionKey = getImSessionKey(aAccountId, assertedIdentity, aSessionType, null);
			session = mSessionList.get(sessionKey);
			if (session != null) {
				Log.d(TAG, "Session key exists by asserted identity");
			}
		}
		return session;
	}
	
	private void populateImSession(ImSession aImSession) {
		if (aImSession.getAccount().getType() == EAccountType.Xmpp) {
			XmppBuddy xmppBuddy = (XmppBuddy)mBuddyCtrl.getBuddy(aImSession.getRemoteAddress(), aImSession.getAccountId());
			if (xmppBuddy != null) {
				aImSession.setPresence(xmppBuddy.getPresence());
				aImSession.setNickname(xmppBuddy.getDisplayName());
				VCard vCard = xmppBuddy.getVCard();
				if (vCard != null) {
					aImSession.setContactPhoto(vCard.getAvatar());
				}
			}
		} else {
			SipBuddy sipBuddy = (SipBuddy)mBuddyCtrl.getBuddy(aImSession.getRemoteAddress(), aImSession.getAccountId());
			if (sipBuddy != null) {
				aImSession.setPresence(sipBuddy.getPresence());
				aImSession.setContactId(sipBuddy.getContactId());
			} else {
				aImSession.setNickname(aImSession.getRemoteName());
			}
		}
	}

	/**
	 * Prefers the SMS key when the map holds it; otherwise it returns the IM key whether or not
	 * that key exists. The first argument fills the account id slot and the second the address
	 * slot.
	 */
	private String getRealSessionKey(String aRemoteAddress, String aAssertedIdentity) {
		String sessionKey = getImSessionKey(aRemoteAddress, aAssertedIdentity, ImSession.ESessionType.eSMS, null);
		if (!mSessionList.containsKey(sessionKey)) {
			sessionKey = getImSessionKey(aRemoteAddress, aAssertedIdentity, ImSession.ESessionType.eIM, null);
		}
		return sessionKey;
	}

	/**
	 * Removes the session from the map first, so later lookups miss it at once. Active rooms are
	 * left through the account's manager, counts are refreshed only if the session had unread
	 * messages, and the list is announced. The database delete runs on an AsyncTask, and the
	 * method returns true once the session was found, before that delete finishes.
	 */
	private boolean deleteImSession(String aImSessionKey) {
		boolean valid = false;

		final ImSession imSession = mSessionList.get(aImSessionKey);
		if (imSession != null) {
			mSessionList.remove(aImSessionKey);

			if (imSession.getMUCRoom() != null && imSession.getMUCRoomActive()) {
				Account aAccount = mAccountsCtrl.getAccount( imSession.getAccountId() );
				if (aAccount != null && aAccount.isEnabled()) {
					EAccountType accountType = aAccount.getType();
					switch (accountType) {
					case Sip:
						Log.d(TAG, "deleteImSession leaveRoomUponDeletion - " + imSession.getAccountId() + " " + imSession.getMUCRoom());
						mSIPImManager.leaveRoomUponDeletion(imSession.getAccountId(), imSession.getMUCRoom());
						break;
					case Xmpp:
						Log.d(TAG, "deleteImSession leaveRoomUponDeletion - " + imSession.getAccountId() + " " + imSession.getMUCRoom());
						mXMPPImManager.leaveRoomUponDeletion(imSession.getAccountId(), imSession.getMUCRoom());
						break;
					default:
						break;
						}
				}
			}
			
			if (imSession.getNumberOfUnreadMessages() > 0) {
				updateNumberOfUnreadMessages(mSessionType);
			}
			fireOnImSessionListChanged();
			
			AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					if (!imSession.areMessagesLoaded()) {
						// With IMAP sync on, unloaded messages are read into the session before
						// the conversation is deleted.
						if (mSettingsCtrl.getBool(ESetting.FeatureImIMAPSync)) {
								mImDbHelper.getAllConversationMessages(imSession);
						}
					}
						
					return mImDbHelper.deleteImConversation(imSession) > 0; 
				}
	
				@Override
				protected void onPostExecute(Boolean atom) {
					// After the delete, on the main thread, counts are rebuilt from the updated
					// database and observers get onImSessionDeleted.
					super.onPostExecute(atom);
					updateNumberOfUnreadMessages(mSessionType);
					fireOnImSessionDeleted(imSession);
				}
			};
			task.execute();
			valid = true;
		}

		return valid;
	}

	
    /**
     * Merges a page of older SMS messages for one server thread into the session whose external id
     * equals the thread id.
     */
    class UpdateSMSThreadTask extends AsyncTask<Void,Void,Boolean> {
    	private SmsMessagesParsedResult mMessagesParsedResult;
    	private String mThreadId;
    	
    	public UpdateSMSThreadTask(SmsMessagesParsedResult aResponse, String aThreadId) {
    		mMessagesParsedResult = aResponse;
    		mThreadId = aThreadId;
    	}
    	
		@Override
    	protected Boolean doInBackground(Void... params) {
	    	// Takes the loading lock and then the IM update lock, and releases them in reverse
	    	// order in finally. It therefore waits both for whoever holds the loading lock and for
	    	// any merge in progress.
	    	Lock ImUpdateLock = getImUpdateLock();
			Lock WaitingForLoad = getLoadingLock();
			Log.d(TAG, "Acquiring WaitingForLoad update lock.");
			WaitingForLoad.lock();
			Log.d(TAG, "Acquired WaitingForLoad update lock.");
			Log.d(TAG, "Acquiring IM update lock.");
			ImUpdateLock.lock();
			Log.d(TAG, "Acquired IM update lock.");
			try
			{
		    	messagesReceivedFromWebService();
			}
			finally
			{
				Log.d(TAG, "Releasing IM update lock.");
				ImUpdateLock.unlock();
				Log.d(TAG, "Releasing WaitingForLoad update lock.");
				WaitingForLoad.unlock();
			}
			return true;
		}

		private void messagesReceivedFromWebService() 
		{
			// Needs a primary account and an existing session for the thread; otherwise the page
			// is dropped.
			Account aAccount = mAccountsCtrl.getPrimaryAccount();
			if (aAccount == null){
				return;
			}

			ArrayList<SmsMessage> messageList = mMessagesParsedResult.getMessages();

			ImSession session = null;
			for (ImSession s : mSessionList.values()) {
				if (TextUtils.equals(s.getExternalId(), mThreadId)) {
					session = s;
					break;
				}
			}
			
			if(session == null) {
				return;
			}
				
			// Reversing and then prepending one message at a time keeps the page's own order ahead
			// of the existing messages: [a, b, c] becomes [a, b, c, existing...]. Each message is
			// also written to the database.
			Collections.reverse(messageList);
			for(SmsMessage smsMessage: messageList) {
				InstantMessage convertedMessage = convertSmsMessageToInstantMessage(session, smsMessage);
				mImDbHelper.createImMessage(convertedMessage, true);
				session.addToFront(convertedMessage);
			}
			
			session.recreateTimestamps();
			session.updateLastMsgInfo();
			
			// A page counts as full at requested - 1 messages. Example: 20 requested and 19
			// received means more may exist; fewer ends paging. The querying flag is cleared
			// either way.
			if (messageList.size() >= mMessagesParsedResult.messagesRequested - 1) {
				session.setOlderMessagesAvailable(true);
			} else {
				session.setOlderMessagesAvailable(false);
			}
			session.setQueryingOlderMessages(false);
		}

		@Override
		protected void onPostExecute(Boolean aResult)
		{
			// Announced on the main thread after both locks are released.
			fireOnMessagesAddedToSession();
		}
	}
    
    /**
     * Version 1 merge on the calling thread. External messages are stripped from memory, sessions
     * whose thread is gone are dropped, and messages are filtered by the sync request date. Empty
     * local sessions are removed, and each new thread gets a persisted SMS session on the primary
     * account holding its first message. It ends by reporting the sync time.
     */
    private void threadListReceivedFromWebService(ArrayList<SmsThread> aThreadList) {
		//Dump old external messages;
		deleteExternalMessages();
		
		HashMap<String, SmsThread> threadLookup = new HashMap<String, SmsThread>(aThreadList.size());
		for (SmsThread thread : aThreadList) {
			threadLookup.put(thread.threadId, thread);
		}
		
		//Dump ImSessions which no longer correspond to incoming threads
		Iterator<ImSession> sessionIte = mSessionList.values().iterator();
		while (sessionIte.hasNext()) {
			ImSession session = sessionIte.next();
			String extId = session.getExternalId();
			if (!TextUtils.isEmpty(extId)) {
				SmsThread thread = threadLookup.get(extId);
				if (thread == null) {
					sessionIte.remove();
				}
			}
		}
		
		Date smsSyncRequestDate = mSmsSyncCtrl.getSmsSyncRequestDate();
		deleteNonExternalMessagesOlderThan(smsSyncRequestDate);
		
		//Get rid of empty ImSessions w/o external id (added by local user)
		Iterator<ImSession> sessionIte2 = mSessionList.values().iterator();
		while (sessionIte2.hasNext()) {
			ImSession session = sessionIte2.next();
			if (session.getExternalId() == null && session.getNumberOfTotalMessages() == 0) {
				sessionIte2.remove();
			}
		}
		
		//Add new conversations from remote store
		HashMap<String, ImSession> externalSessionLookup = new HashMap<String, ImSession>();
		for (ImSession session : mSessionList.values()) {
			if (session.getExternalId() != null) {
				externalSessionLookup.put(session.getExternalId(), session);
			}
		}
		
		for (SmsThread thread : aThreadList) {
			ImSession session = externalSessionLookup.get(thread.threadId);
			if (session == null) {
				//Create new Session
				Account aAccount = mAccountsCtrl.getPrimaryAccount();
				// Returns early, without counts, events or a success report, when there is no
				// primary account for a new thread.
				if (aAccount == null) {
					return;
				}

				session = getImSessionOrCreate8Param(
						aAccount.getNickname(),
						thread.otherPartysNumber(),
						null,
						null,
						null,
						ImSession.ESessionType.eSMS, true, null);
				// The external id ties the session to its server thread for later merges, and the
				// new session is marked read at once.
				session.setExternalId(thread.threadId);
				markImSessionAsRead(session);
			}
			session.setOlderMessagesAvailable(true); 
			// Only the first message of each thread is added here; older ones arrive through
			// paging.
			if (thread.messages.size() > 0) {
				session.addInstantMessageToSession(convertSmsMessageToInstantMessage(session, thread.messages.get(0)));
			}
		}
		updateNumberOfUnreadMessages(ESessionType.eSMS);
		fireOnImSessionListChanged();
		mSmsSyncCtrl.smsSyncSucceeded(new Date());
    }

    private void failedToReceiveMessagesFromWebService(String threadId) {
    	for (ImSession session : mSessionList.values()) {
    		if (TextUtils.equals(session.getExternalId(), threadId)) {
    			session.setQueryingOlderMessages(false);
    		}
    	}
    	fireOnMessagesAddedToSession();
    }
    
    /**
     * Replaces each session's messages with only those lacking an external id, in memory only.
     */
    private void deleteExternalMessages() {
		for (ImSession session : mSessionList.values()) {
			ArrayList<InstantMessage> nonExternalMessages = new ArrayList<InstantMessage>();
			Iterator<InstantMessage> msgIte = session.getInstantMessageIterator();
			while (msgIte.hasNext()) {
				InstantMessage message = msgIte.next();
				if (TextUtils.isEmpty(message.getExternalId())) {
					nonExternalMessages.add(message);
				}
			}
			session.setAllSessionMessages(nonExternalMessages);
		}
    }

    // Keeps only the external messages dated before aDate in every session
    private void deleteNonExternalMessagesOlderThan(Date aDate) {
		for (ImSession session : mSessionList.values()) {
			ArrayList<InstantMessage> keptMessages = new ArrayList<InstantMessage>();
			Iterator<InstantMessage> msgIte = session.getInstantMessageIterator();
			while (msgIte.hasNext()) {
				InstantMessage message = msgIte.next();
				if (!TextUtils.isEmpty(message.getExternalId()) && message.getMessageDate().compareTo(aDate) < 0) {
					keptMessages.add(message);
				}
			}
			session.setAllSessionMessages(keptMessages);
		}
    }

    /**
     * Version 2 merge. It waits up to 5 × 2 s = 10 s for the database load, then reconciles the
     * map and the database with the server threads under the IM update lock. The history load task
     * is cancelled in finally.
     */
    class UpdateSMSListTask extends AsyncTask<Void,Void,Boolean> {
    	private SmsThreadsParsedResult mThreadsParsedResult = null;
    	
    	public UpdateSMSListTask(SmsThreadsParsedResult aResponse) {
    		mThreadsParsedResult = aResponse;
    	}
    	
		@Override
    	protected Boolean doInBackground(Void... params) 
		{
	    	// The loop ends early once mSessionsLoadedFromDB turns true; after 10 s it goes on
	    	// regardless. An interrupt is logged and the wait continues.
	    	for (int i = 0; !mSessionsLoadedFromDB && i < 5; ++i) 
    		{	    		
	    		try 
	    		{
	    			Log.d(TAG, "UpdateSMSListTask - sessions are not loaded from DB, wait for 2 sec");
					Thread.sleep(2000);
				} 
	    		catch (InterruptedException e) 
				{
					Log.e(TAG, "UpdateSMSListTask - error", e);
				}
    		}

			Lock ImUpdateLock = getImUpdateLock();
			ImUpdateLock.lock();
			try
			{
		    	threadListReceivedFromWebServiceV2();
			}
			finally
			{
				(ImSessionHistory.getInstance(mController)).cancelLoadTask();
				ImUpdateLock.unlock();
			}
			return true;
		}
		
		/**
		 * Order matters: sessions of other users and of vanished threads go first, then old local
		 * messages and empty local sessions. Only then are the remaining sessions indexed by
		 * external id for the merge.
		 */
		private void threadListReceivedFromWebServiceV2()
		{
			Account aAccount = mAccountsCtrl.getPrimaryAccount();
			if (aAccount == null){
				return;
			}
			ArrayList<SmsThread> threadList = mThreadsParsedResult.getThreads();
			Account primaryAccount = mAccountsCtrl.getPrimaryAccount();
			String userName = primaryAccount.getUserName();
			Iterator<ImSession> sessionIte = mSessionList.values().iterator();
			while (sessionIte.hasNext()) {
				ImSession session = sessionIte.next();
				// Sessions whose account user name differs, ignoring case, from the primary
				// account's are deleted from the database and the map.
				if (session.getAccount().getUserName().equalsIgnoreCase(userName) == false)
				{
					mImDbHelper.deleteImConversation(session);
					sessionIte.remove();
				}
			}
			
			// Dump ImSessions which no longer correspond to incoming threads
			HashMap<String, SmsThread> threadLookup = new HashMap<String, SmsThread>(threadList.size());
			for (SmsThread thread : threadList) {
				threadLookup.put(thread.threadId, thread);
			}

			sessionIte = mSessionList.values().iterator();
			while (sessionIte.hasNext()) {
				ImSession session = sessionIte.next();
				String extId = session.getExternalId();
				if (!TextUtils.isEmpty(extId)) {
					SmsThread thread = threadLookup.get(extId);
					// A session whose thread vanished is kept if it holds messages with send
					// errors.
					if (thread == null && !session.containsMessagesWithSendErrors()) {
						mImDbHelper.deleteImConversation(session);
						sessionIte.remove();
					}
				}
			}

			// Dump old non-external messages from the database
			Date searchDate = mSmsSyncCtrl.getSmsSyncRequestDate();
			// Asks the database helper to trim messages by the sync request date; the in-memory
			// pass below applies its own rule.
			mImDbHelper.deleteNonExternalMessagesOlderThan(searchDate, true);
			
			// Dump old non-external messages
			for (ImSession session : mSessionList.values()) {
				List<InstantMessage> nonExternalMessages = new ArrayList<InstantMessage>();
				Iterator<InstantMessage> msgIte = session.getInstantMessageIterator();
				while (msgIte.hasNext()) {
					InstantMessage message = msgIte.next();
					// In memory, messages with no external id dated at or before searchDate are
					// removed unless their error type is set to something other than eNoError, so
					// failed sends stay in the session.
					if (TextUtils.isEmpty(message.getExternalId())
							&& (message.getMessageDate().compareTo(searchDate) <= 0)) {						
						if (message.getErrorType() == null
								|| message.getErrorType() == EImErrorType.eNoError) {							
							nonExternalMessages.add(message);
						}
					}
				}
				session.removeInstantMessages(nonExternalMessages);
			}

			// Get rid of empty ImSessions w/o external id (added by local user)
			sessionIte = mSessionList.values().iterator();
			while (sessionIte.hasNext()) {
				ImSession session = sessionIte.next();
				if (session.getExternalId() == null && session.getNumberOfTotalMessages() == 0) {
					mImDbHelper.deleteImConversation(session);
					sessionIte.remove();
				}
			}
			
			// Add new conversations from remote store
			HashMap<String, ImSession> externalSessionLookup = new HashMap<String, ImSession>();
			for (ImSession session : mSessionList.values()) {
				if (session.getExternalId() != null) {
					externalSessionLookup.put(session.getExternalId(), session);
				}
			}

			for (SmsThread thread : threadList) {
				ImSession session = externalSessionLookup.get(thread.threadId);
				// A new thread gets an unstored SMS session with last stamp 0, marked read without
				// UI sync. It is then stored here with every converted message, because aPersist
				// false leaves storage to this caller.
				if (session == null) {
					aAccount = mAccountsCtrl.getPrimaryAccount();
					if (aAccount == null) {
						return;
					}

					session = getImSessionOrCreate10Param(primaryAccount
							.getNickname(), thread.otherPartysNumber(), null,
							null, null, ImSession.ESessionType.eSMS, false, 
							false, null, 0);
					session.setExternalId(thread.threadId);
					markImSessionAsRead(session, false);
					mSessionList.put(getImSessionKey(session), session);
					mImDbHelper.createImConversation(session);
					for(SmsMessage message : thread.messages)
					{
						InstantMessage convertedMessage = convertSmsMessageToInstantMessage(session, message);
						mImDbHelper.createImMessage(convertedMessage, true);
						session.addInstantMessageToSession(convertedMessage);
					}
				} else {
					// For a known thread, server messages up to and including the last stored
					// external id are discarded. The walk runs from the end. Example: [m1, m2, m3,
					// m4] with last id m2 keeps m4 and m3 and removes m2 and m1. If the id is
					// absent, nothing is removed.
					String extId = mImDbHelper.getRogersLastExtId(session);
					if (!TextUtils.isEmpty(extId)) {
						boolean deleteAll = false;	
						ListIterator<SmsMessage> messageIte = thread.messages.listIterator(thread.messages.size());
						while (messageIte.hasPrevious()) {
							SmsMessage message = messageIte.previous();
							if (deleteAll) {								
								messageIte.remove();
							} else if (message.messageId.equals(extId)){
								deleteAll = true;
								messageIte.remove();
							}
						}
					}
					
					//Dump non-rogers external messages
					mImDbHelper.deleteNonRogersExtMsgsFromConversation(session);
					
					// External messages whose id lacks the 'VAS-SMS-' prefix are removed from the
					// session, after the helper call above cleans the database, and before the
					// remaining thread messages are added.
					ArrayList<InstantMessage> messagesToDelete = new ArrayList<InstantMessage>();
					Iterator<InstantMessage> messageIte = session.getInstantMessageIterator();
					while (messageIte.hasNext()) {
						InstantMessage message = messageIte.next();
						if (message.getExternalId() != null) {
							if (!message.getExternalId().startsWith("VAS-SMS-")) {
								messagesToDelete.add(message);
							}
						}
					}
					session.removeInstantMessages(messagesToDelete);
					
					for(SmsMessage message : thread.messages)
					{
						InstantMessage convertedMessage = convertSmsMessageToInstantMessage(session, message);
						mImDbHelper.createImMessage(convertedMessage, true);
						session.addInstantMessageToSession(convertedMessage);
					}
				}
				// Older-message paging uses the same requested - 1 rule as UpdateSMSThreadTask,
				// counted after trimming. The flag is never cleared here.
				if (thread.messages.size() >= mThreadsParsedResult.messagesRequested - 1) {
					session.setOlderMessagesAvailable(true);
				}
				// Merged sessions end with no unread messages and with rebuilt timestamps and
				// summary.
				session.resetUnreadMessages();
				session.recreateTimestamps();
				session.updateLastMsgInfo();
			}
		}
		
		@Override
		protected void onPostExecute(Boolean aResult)
		{
			// Runs on the main thread after the lock is released: it rebuilds SMS counts,
			// refreshes the list and reports the sync time.
			updateNumberOfUnreadMessages(ESessionType.eSMS);
			fireOnImSessionListChanged();
			mSmsSyncCtrl.smsSyncSucceeded(new Date());
		}
    }

	private InstantMessage convertSmsMessageToInstantMessage(ImSession aImSession, SmsMessage aSmsMessage) {

		// A server message keeps its date as both dates of the converted message, and its server
		// id becomes the external id.
		EInstantMessageType messageType = getInstantMessageTypeFromSmsMessageDirection(aSmsMessage.direction);
		Date date = aSmsMessage.date;
		InstantMessage convertedMessage = new InstantMessage(aImSession, messageType, aSmsMessage.body, date, date);
        convertedMessage.setExternalId(aSmsMessage.messageId);
        
		return convertedMessage;
	}
	
	private EInstantMessageType getInstantMessageTypeFromSmsMessageDirection(SmsSyncController.ESmsMessageDirection aSmsMessageDirection) {
		// Any direction other than received is treated as outgoing.
		return aSmsMessageDirection == SmsSyncController.ESmsMessageDirection.eSMSMessageDirectionReceived
				? EInstantMessageType.Incoming : EInstantMessageType.Outgoing;
	}

	private EPresenceStatus getPresenceStatus(String input){
		// Maps a stored ordinal back to a status. Non-numeric input is logged; both it and
		// out-of-range numbers give eUnknown.
		EPresenceStatus status = EPresenceStatus.eUnknown;
		try{
			int value = Integer.parseInt(input);
			for(EPresenceStatus curStatus:EPresenceStatus.values()){
				if(curStatus.ordinal() == value){
					status = curStatus;
					break;
				}
			}
		}
		catch(Exception e){
			Log.e(TAG, "getPresenceStatus from " + input + " - error: " + e.getLocalizedMessage());
		}
		return status;
	}
	
	// ////////////////////////// Firing event methods ///////////////////////////////////////////////

	private void fireOnError(final EImErrorType aImErrorType, final BriaError aBriaError, final Object aErrorObject) {
		// Each fire method wraps one observer call in an INotificationAction passed to
		// notifyObserver. The arguments are final so the anonymous class can capture them.
		notifyObserver(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver observer) {
				observer.onError(aImErrorType, aBriaError, aErrorObject);
			}
		});
	}

	private void fireOnPresenceUpdate(final Presence aPresence) {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver observer) {
				observer.onPresenceUpdate(aPresence);
			}
		});
	}

	private void fireOnRemotePartyPresenceUpdate(final Presence aPresence) {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver observer) {
				observer.onRemotePartyPresenceUpdate(aPresence);
			}
		});
	}

	private void fireOnTypingMessage(final ImSession aImSession) {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver observer) {
				observer.onUserTyping(aImSession);
			}
		});
	}

	private void fireOnImSessionListChanged() {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver observer) {
				observer.onImSessionListChanged();
			}
		});
	}

	private void fireOnImSessionDeleted(final ImSession imSession) {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {
			@Override
			public void execute(IImCtrlObserver observer) {
				observer.onImSessionDeleted(imSession);
			}
		});
	}
	
	private void fireOnMessageQueued(final InstantMessage aInstantMessage, final String aResult) {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {			
			@Override
			public void execute(IImCtrlObserver observer) {
				observer.onMessageQueued(aInstantMessage, aResult);
			}
		});
	}

	private void fireOnMessageDeliveryFailed(final InstantMessage aInstantMessage) {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {			
			@Override
			public void execute(IImCtrlObserver observer) {
				observer.onMessageDeliveryFailed(aInstantMessage);
			}
		});
	}

	private void fireOnMessageReceived(final InstantMessage aInstantMessage) {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {			
			@Override
			public void execute(IImCtrlObserver observer) {
				observer.onMessageReceived(aInstantMessage);
			}
		});
	}

	private void fireOnUnreadMessageNumberUpdated(final int aNumberOfUnreadMessages, final ESessionType aSessionType) {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {			
			@Override
			public void execute(IImCtrlObserver observer) {
				observer.onUnreadMessageNumberUpdated(aNumberOfUnreadMessages, aSessionType);
			}
		});
	}

	private void fireOnShutdown() {
		// The outer instance is captured as the controller that observers see shutting down.
		final ImController thiz = ImController.this;
		notifyObserver(new INotificationAction<IImCtrlObserver>() {			
			@Override
			public void execute(IImCtrlObserver observer) {
				observer.onRCShuttingDown(thiz);
			}
		});
	}

	private void fireOnMessagesAddedToSession() {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {			
			@Override
			public void execute(IImCtrlObserver observer) {
				observer.onMessagesAddedToSession();
			}
		});
	}
	
	private void fireOnMessageSend(final InstantMessage aMessage) {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {			
			@Override
			public void execute(IImCtrlObserver observer) {
				observer.onMessageSend(aMessage);
			}
		});
	}
	
	private void fireOnMessageRead(final InstantMessage aMessage) {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {			
			@Override
			public void execute(IImCtrlObserver observer) {
				observer.onMessageRead(aMessage);
			}
		});
	}

	private void fireOnMessageDeleted(final InstantMessage aMessage) {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {			
			@Override
			public void execute(IImCtrlObserver observer) {
				observer.onMessageDeleted(aMessage);
			}
		});
	}
	
	private void fireOnImSessionRead(final ImSession aImSession) {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {			
			@Override
			public void execute(IImCtrlObserver observer) {
				observer.onImSessionRead(aImSession);
			}
		});
	}

	// ////////////////////////// Analytics methods ///////////////////////////////////////////////
	
	private void sendAnalyticsReport(EAnalyticsEvents aEvent) {
		// Specific events reach analytics only with the analytics feature on, while
		// collectAnalyticsData below is sent for each message without that check.
		if (mSettingsCtrl.getBool(ESetting.FeatureAnalytics)){
			((IAnalyticsCtrlActions)mController.getAnalyticsCtrl().getEvents()).collectAnalyticsData(aEvent);
		}
	}
	
	private void collectAnalyticsData(InstantMessage instantMessage) {
		AnalyticsData data = new AnalyticsData(EAnalyticsEvents.EAnalyticsEvent_NewIM);
		data.setParam("instantMessage", instantMessage);
		((IAnalyticsCtrlActions)mController.getAnalyticsCtrl().getEvents()).collectAnalyticsData(data);
	}

    @Override
    public void onItemPurchasedStateChange(EBillingItem aQuery, boolean aIsPurchased) {
        try {
            Log.v(TAG, "onItemPurchasedStateChange");
            // Only the IMPS purchase matters; it forces a refresh of both the IM and SMS settings.
            // Any exception is logged at verbose level and not rethrown.
            if (aQuery == EBillingItem.IMPSFeature) {
                Log.v(TAG, "IMPS");
                refreshIMPSStuff(null, true);
            }
        } catch (Exception e) {
            Log.v(TAG, "e: " + e);
        }
    }

	@Override
	public void onBillingNotificationPending() {}

	@Override
	public void newIMAPMessagesArrived() {
		Threading.executeOnMainThread(new Runnable() {			
			@Override
			public void run() {
				// the synced messages are in the database only; each session takes them in, so
				// its row shows the newest
				for (ImSession session : mSessionList.values())
					mImDbHelper.getAllConversationMessages(session);
				// The counts and list event follow the reload, for the current view type.
				updateNumberOfUnreadMessages(getSessionType());
				fireOnImSessionListChanged();
			}
		});
	}
}
