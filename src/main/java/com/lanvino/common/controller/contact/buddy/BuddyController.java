/*
 * Keeps an in-memory buddy list and a list of incoming buddy requests, and tells
 * IBuddyCtrlObserver observers whenever either one changes. XMPP and SIP IM manager callbacks add,
 * update and remove buddies. SIP buddies are also built from local contacts that have an
 * extension, and are rebuilt when contacts, the ImPresence setting or the IMPS billing item
 * change. Account, settings, billing and provisioning events reset presences or drop entries.
 * Buddy entries are keyed by getBuddyKey, as "account|address". Requests are answered through XMPP
 * acknowledgements or through SOPI calls that run on a new thread. The constructor attaches every
 * listener, and shutDown detaches them and nulls both lists.
 */
package com.lanvino.common.controller.contact.buddy;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.local.ContactsObserver;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactDataBase;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.protocols.IImManagerObserver;
import com.lanvino.common.controller.im.protocols.SIPImManager;
import com.lanvino.common.controller.im.protocols.XMPPImManager;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.suainterface.PresenceWatcherSubsClient;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.genband.pwa.PresenceAuthorizationSopiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Acts both as the buddy events interface, since getEvents returns this, and as an observer of the
 * IM managers, accounts, billing, settings, provisioning and native contacts.
 */
public class BuddyController extends RCtrlBase<IBuddyCtrlObserver, IBuddyCtrlEvents>
		implements IAccountsCtrlObserver, IBillingCtrlObserver, IBuddyCtrlEvents, ContactsObserver.ContactsChangeListener, IImManagerObserver, IProvisioningCtrlObserver, ISettingsObserver {

	/**
	 * Resolves account nicknames to Account objects; a null result is treated as a missing or
	 * deleted account.
	 */
	private IAccountsCtrlActions mAccountsController;
	/**
	 * Looks up native contacts by id, for photos and first and last names.
	 */
	private IContactsCtrlEvents mContactsController;
	private IController mController;

	/**
	 * Maps "account|remoteAddress" keys to XmppBuddy or SipBuddy entries. onDisconnect replaces
	 * this reference with a new table rather than editing it in place.
	 */
	private Hashtable<String, IBuddy> mBuddyList;
	/**
	 * Only stored here and passed to observers when it changes; nothing in this class filters by
	 * it.
	 */
	private EBuddyFilterType mBuddyFilterType;

	private XMPPImManager mXMPPImManager;
	private SIPImManager mSIPImManager;

	private Context mAppContext;
	private ContactsObserver mContactsObserver;
	/**
	 * Pending subscription requests in arrival order. addNewBuddyRequest keeps equal requests out,
	 * and each request carries a "new" flag that feeds the unseen count.
	 */
	private List<BuddyRequest> mBuddyRequstsList;

	/**
	 * The constructor needs a controller that already exposes the accounts, contacts, billing,
	 * settings and provisioning sub-controllers, because it casts and attaches to all of them.
	 */
	public BuddyController(IController pController) {
		super();

		mController = pController;

		mAccountsController = (IAccountsCtrlActions)mController.getAccountsCtrl().getEvents();
		mContactsController = (IContactsCtrlEvents)mController.getContactsCtrl().getEvents();
		mXMPPImManager = XMPPImManager.getInstance();
		mXMPPImManager.attachObserver(this);
		mSIPImManager = SIPImManager.getInstance();
		mSIPImManager.attachObserver(this);

		mController.getBillingCtrl().getObservable().attachObserver(this);
		mController.getAccountsCtrl().getObservable().attachObserver(this); 
		mController.getSettingsCtrl().getObservable().attachObserver(this);
		mController.getProvisioningCtrl().getObservable().attachObserver(this);

		mAppContext = pController.getContext();
		// Registering here makes native contact edits reach onContactsChange. The registration is
		// undone in onRCShuttingDown, not in shutDown.
		mContactsObserver = ContactsObserver.register(mAppContext);
		mContactsObserver.addContactsChangeListener(this);

		mBuddyFilterType = EBuddyFilterType.eAll;
		mBuddyList = new Hashtable<String, IBuddy>();
		mBuddyRequstsList = new ArrayList<BuddyRequest>();
		ISettingsCtrlActions settings =
				(ISettingsCtrlActions) mController.getSettingsCtrl().getEvents();
		// SIP buddies are loaded from the contacts database at startup only when IM presence is
		// enabled. Otherwise the list starts empty until a later settings or billing change
		// reloads it.
		boolean IMPS = settings.getBool(ESetting.ImPresence);
		if (IMPS)
		{
			loadSipBuddiesFromDB();
		}
	}

	@Override
	public IBuddyCtrlEvents getEvents() {
		return this;
	}

	@Override
	public void shutDown() throws Throwable {
		Log.d("BuddyController", "shutdown()");

		mXMPPImManager.detachObserver(this);
		mSIPImManager.detachObserver(this);
		XMPPImManager.destroyInstance();
		SIPImManager.destroyInstance();

		mController.getAccountsCtrl().getObservable().detachObserver(this); 
		mController.getSettingsCtrl().getObservable().detachObserver(this);

		mController.getBillingCtrl().getObservable().detachObserver(this);
		mController.getProvisioningCtrl().getObservable().detachObserver(this);

		mXMPPImManager = null;
		mSIPImManager = null;
		mBuddyList = null;
		mBuddyRequstsList = null;
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> caller) {
		mContactsObserver.unregister();
	}

	@Override
	public void onRemotePartyList(String accountId, XmppBuddy xmppBuddy){
		Log.d("BuddyController", "onRemotePartyList()");
		String key = getBuddyKey(accountId, xmppBuddy.getImAddress());
		if (mBuddyList.containsKey(key)) {
			mBuddyList.remove(key);
		}
		mBuddyList.put(key, xmppBuddy);

		fireOnBuddyListUpdated();
	}

	@Override
	public void onRemotePartyPresenceStatusChanged(String accountId, String remoteAddress, 
			Presence.EPresenceStatus presenceStatus, String aStatusMessage, EAccountType accountType) {
		Log.i("BuddyController", "onRemotePartyPresenceStatusChanged - accountId: " 
		+ accountId + ", remoteAddress:" + remoteAddress + ", presenceStatus:" 
				+ presenceStatus + ", aStatusMessage:" + aStatusMessage + " accountType:" + accountType.toString());

		String key = getBuddyKey(accountId, remoteAddress);
		if (mBuddyList.containsKey(key)) {
			IBuddy buddy = mBuddyList.get(key);
			Presence presence = buddy.getPresence();

			if (presenceStatus == Presence.EPresenceStatus.eOffline) {
				aStatusMessage = null;
			}

			if (presence != null) {
				presence.setStatus(presenceStatus);
				presence.setPresenceNote(aStatusMessage);

			} else {
				Account account = mAccountsController.getAccount(accountId);
				presence = new Presence(remoteAddress, account);
				presence.setStatus(presenceStatus);
				presence.setPresenceNote(aStatusMessage);
			}

			if (buddy.getBuddyType() == IBuddy.EBuddyType.SIP) {
				presence.setSubscription(true);
			}
			buddy.setPresence(presence);

			fireOnBuddyPresenceChanged(presence);
		}
	}

	@Override
	public void onSelfPresenceStatusChanged(String accountId, Presence.EPresenceStatus presenceStatus, String aStatusMessage, EAccountType accountType) {
	}

	@Override
	public void onVCard(String accountId, VCard vCard) {
		String key = getBuddyKey(accountId, vCard.getJid());
		if (mBuddyList.containsKey(key)) {
			XmppBuddy buddy = (XmppBuddy) mBuddyList.get(key);
			Bitmap avatar = vCard.getAvatar();
			if (avatar != null) {
				buddy.getPresence().setImage(avatar);
			}
			buddy.setVCard(vCard);
		}
		fireOnBuddyListUpdated();
	}

	@Override
	public void onImErrorResponse(String accountId, int errorCode, String remoteAddress, String aMessage) {
	}

	@Override
	public void onImArrived(String accountId,
			String fromAddress,
			String toAddress, 
			String pImIdentity,
			Date pDate,
			String text, 
			ImSession.ESessionType type,
			String fromDisplayName,
			String groupInviteUri,
			String messageId) {
	}

	@Override
	public void onGCParticipantStatusChanged(int pGroupId,
			String pParticipantUri,
			String pRemoteDisplayUri,
			String pStatusMessage) {
	}

	@Override
	public void onGCStatusUpdated() {
	}

	@Override
	public void onInviteArrived(String pRemoteIdentity, 
			String pIdentity,
			String pDisplayName,
			String pImIdentity,
			String pGroupName,
			Date pDate,
			String pText,
			ImSession.ESessionType pESessionType) {
	}

	@Override
	public void onTypingMessage (String accountId, String pRemoteUri, int pState, String fromAccount) { 
	}

	@Override
	public void onSubscriptionRequest(String accountId, String remoteAddress, String message) {
		BuddyRequest request = new BuddyRequest(remoteAddress, "", accountId, IBuddyRequest.EBuddyRequestType.Xmpp, true);
		addNewBuddyRequest(request);
	}

	@Override
	public void onItemSubscribed(String accountId, String remoteAddress) {
		String buddyKey = getBuddyKey(accountId, remoteAddress);
		if (mBuddyList.containsKey(buddyKey)) {
			IBuddy buddy = mBuddyList.get(buddyKey);
			Presence presence = buddy.getPresence();
			if (presence == null) {
				Account account = mAccountsController.getAccount(accountId);
				presence = new Presence(remoteAddress, account);
				buddy.setPresence(presence);
			}
			presence.setSubscription(true);
			fireOnBuddyListUpdated();
		} else {
			Log.d("BuddyController", "onItemSubscribed - " + remoteAddress + " NOT in buddy list!");
		}
	}

	@Override
	public void onItemAdded(String accountId, XmppBuddy buddy, String message, int state) {
		if (buddy != null) {
			String key = getBuddyKey(accountId, buddy.getImAddress());
			if (mBuddyList.containsKey(key)) {
				mBuddyList.remove(key);
			} 

			mBuddyList.put(key, buddy);
			fireOnBuddyListUpdated();
		} else {
			Log.d("BuddyController", "onItemAdded - XMPPBuddy is NULL");
		}
	}

	@Override
	public void onItemUpdated(String accountId, String remoteAddress, String oldAddress, String message, int state) {
		String buddyKey = getBuddyKey(accountId, remoteAddress);
		if (mBuddyList.containsKey(buddyKey)) {
			IBuddy buddy = mBuddyList.get(buddyKey);
			buddy.setDisplayName(oldAddress);
			boolean pending = (state == 8);
			Presence presence = buddy.getPresence();
			if (presence == null) {
				Account account = mAccountsController.getAccount(accountId);
				presence = new Presence(remoteAddress, account);
				buddy.setPresence(presence);
			}
			presence.setSubscription(pending);
			fireOnBuddyListUpdated();
		} else {
			Log.d("BuddyController", "onItemUpdated - " + remoteAddress + " NOT in buddy list!");
		}
	}

	@Override
	public void onItemRemoved(String accountId, String remoteAddress) {
		String buddyKey = getBuddyKey(accountId, remoteAddress);
		if (mBuddyList.containsKey(buddyKey)) {
			mBuddyList.remove(buddyKey);
		} else {
			Log.d("BuddyController", "onItemRemoved - " + remoteAddress + " NOT in buddy list!");
		}
	}

	@Override
	public void onConnect(final String accountId) {
	}

	@Override
	public void onDisconnect(final String accountId, final int errorCode) {
		// Clear out all the buddies for this account id
		Hashtable<String, IBuddy> tmpBuddyList = new Hashtable<String, IBuddy>();
		for (IBuddy iBuddy : mBuddyList.values()) {
			if (!iBuddy.getAccount().equals(accountId)) {
				String buddyKey = getBuddyKey(iBuddy.getAccount(), iBuddy.getImAddress());
				tmpBuddyList.put(buddyKey, iBuddy);
			}
		}
		mBuddyList = tmpBuddyList;
		fireOnBuddyListUpdated();
		removeRequestsForDisconectedAccount(accountId);
	}

	@Override
	public void onError(String accountId, String remoteAddress, String message, int errorInfo, BriaError errorCode) {
	}

	@Override
	public void onAccountStatusChanged(Account account, EAccountStatus status, int sipErrCode, String message) {
		if (status != EAccountStatus.Registered) {
			//not registered or deleted, restart all presences
			removeAccountPresenceChange(account);
		}
	}

	@Override
	public void onPrimaryAccountChanged(Account account) {
	}

	@Override
	public void onAccountChangedDeletedOrAdded(Account account) {
		// The line below is checking if the account was deleted
		Account check = mAccountsController.getAccount(account.getNickname());
		if (check == null) {
			removeAccountPresenceChange(account);
		}
	}

	@Override
	public void onVpnConnectionFailed(int errorCode, String message){
	}

	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings) {	
		refreshBuddyStuff(changedSettings, false);
	}

	/**
	 * Two paths lead here: settings changes with their set and false, and the IMPS billing item
	 * with null and true. With presence off, every buddy whose status is not already unknown is
	 * set to unknown, one presence event is fired per buddy, and one list update follows if
	 * anything changed. With presence on, the whole map, XMPP entries included, is cleared and SIP
	 * buddies are reloaded from the database, and no list-update event is fired on this path.
	 */
	private void refreshBuddyStuff(Set<ESetting> changedSettings, boolean billingChange) {
		if (billingChange || changedSettings != null){
			Log.d("BuddyController", "onSettingsChanged()");
			if(billingChange || changedSettings.contains(ESetting.ImPresence))
			{
				ISettingsCtrlActions settings =
						(ISettingsCtrlActions)mController.getSettingsCtrl().getEvents();
				boolean On = settings.getBool(ESetting.ImPresence);
				if(!On){
					boolean updateList = false;
					for (IBuddy buddy : mBuddyList.values()) {
						Presence presence = buddy.getPresence();
						if (presence != null && presence.getStatus().ordinal() != Presence.EPresenceStatus.eUnknown.ordinal()) {
							presence.setStatus(Presence.EPresenceStatus.eUnknown);	
							fireOnBuddyPresenceChanged(presence);
							updateList = true;
						}
					}
					if (updateList) {
						fireOnBuddyListUpdated();
					}
				}
				else{
					mBuddyList.clear();
					loadSipBuddiesFromDB();
				}
			}
		}
	}

	/**
	 * Passes straight to the XMPP manager; pSubscribe true accepts the request and false refuses
	 * it.
	 */
	public boolean AcknowledgeSubscriptionRequest(String pAccountId, String pRemoteIdentity, String pName, boolean pSubscribe){
		return mXMPPImManager.AcknowledgeSubscriptionRequest(pAccountId, pRemoteIdentity, pName, pSubscribe);
	}

	@Override
	public boolean addNewBuddyWithName(String accountId, String remoteAddress, int contactId, 
			String fullName, String message, EAccountType accountType) {
		Log.d("BuddyController", "addNewBuddy(" + accountId + ", " + remoteAddress + ", " + fullName + ", " + accountType);
		String firstName = "";
		String lastName = "";
		if(!TextUtils.isEmpty(fullName) && fullName.contains(" ")){
			String[] names = fullName.split(" ");
			firstName = names[0];
			for (int i = 1; i < names.length; i++) {
				lastName += names[i] + " ";
			}
			lastName = lastName.trim();
		}
		else{
			firstName = fullName;
		}
		return addNewBuddyWithName(accountId, remoteAddress, contactId, firstName, lastName, message, accountType);
	}

	@Override
	public boolean addNewBuddyWithName(String accountId, String remoteAddress, int contactId, 
			String firstName, String lastName, String message, EAccountType accountType) {
		boolean state = false;
		// Joins and trims the name parts, so "Ann" with an empty last name becomes "Ann", and two
		// empty parts give an empty string.
		String fullName = (firstName + " " + lastName).trim();
		String domain = "";
		if(TextUtils.isEmpty(accountId))
		{
			Account account = getAccountFromImUri(remoteAddress);
			if (account != null) {
				accountId = account.getNickname();
				domain = account.getDomain();
			}
		}
		else {		
			Account account = mAccountsController.getAccount(accountId);
			if (account != null) {
				domain = account.getDomain();
			}
		}
		if (!TextUtils.isEmpty(accountId)) {
			if (accountType == EAccountType.Xmpp) {             
				if (!remoteAddress.contains("@")) {
					if(!TextUtils.isEmpty(domain)){
						remoteAddress = String.format("%s@%s", remoteAddress, domain);
					}
					else{
						Log.e("BuddyController", "Domain for: " + remoteAddress +"is NULL!");
					}
				}

				// When the account is not connected, nothing is sent and state stays false.
				if (mXMPPImManager.isConnected(accountId)) {
					if (TextUtils.isEmpty(fullName)) {
						mXMPPImManager.Add(accountId, remoteAddress);
					} else {
						mXMPPImManager.Add(accountId, remoteAddress, fullName);
					}
					state = mXMPPImManager.Subscribe(accountId, remoteAddress, message);
				}
			} else if (accountType == EAccountType.Sip) {
				state = mSIPImManager.Subscribe(accountId, remoteAddress);

				if (state) {
					// Create the buddy
					SipBuddy buddy = new SipBuddy();
					String buddyKey = getBuddyKey(accountId, remoteAddress);

					buddy.setAccount(accountId);
					buddy.setContactId(contactId);
					buddy.setDisplayName(fullName);
					buddy.setImAddress(remoteAddress);

					// If the account cannot be found, the SIP buddy is still stored, but without
					// any presence.
					Account account = mAccountsController.getAccount(accountId);
					if (account != null) {
						Presence presence = new Presence(remoteAddress, account);
						presence.setSubscription(true);
						presence.setNickname(fullName);

						// Get the bitmap associated with this contactId if any
						ContactDataBase contact = mContactsController.getBaseContactById(contactId);
						if (contact != null) {
							presence.setImage(contact.getPhoto());
							ContactData data = mContactsController.getContactFullName(contact);
							if (data != null){
								buddy.setFirstName(data.getFirstName());
								buddy.setLastName(data.getLastName());
							}
						}
						buddy.setPresence(presence);
					}
					mBuddyList.put(buddyKey, buddy);
				}
			}
		}
		if (state) {
			fireOnBuddyListUpdated();
		}
		return state;
	}

	@Override
	public void removeBuddy(String accountId, String remoteAddress) {

		if(TextUtils.isEmpty(accountId))
		{
			Account account = getAccountFromImUri(remoteAddress);
			if (account != null) {
				accountId = account.getNickname();
			}
		}

		String buddyKey = getBuddyKey(accountId, remoteAddress);
		if (mBuddyList.containsKey(buddyKey)) {
			IBuddy buddy = mBuddyList.get(buddyKey);

			// Unsubscribes through the protocol manager that matches the buddy's type before
			// removing the entry. For XMPP, the roster item is removed as well.
			if (buddy.getBuddyType() == IBuddy.EBuddyType.XMPP) {
				mXMPPImManager.Unsubscribe(accountId, remoteAddress);
				mXMPPImManager.Remove(accountId, remoteAddress);
			} else if (buddy.getBuddyType() == IBuddy.EBuddyType.SIP) {
				mSIPImManager.Unsubscribe(remoteAddress);
			}
			mBuddyList.remove(buddyKey);

			// Check to see if this person is part of a session, and reset
			// their presence there
			IImCtrlEvents imCtrl = (IImCtrlEvents) mController.getImCtrl().getEvents();
			ArrayList<ImSession> sessions = (ArrayList<ImSession>) (ArrayList) imCtrl.getAllSessions();
			for (ImSession session : sessions) {
				if (session.getRemoteAddress().equals(remoteAddress) && 
						session.getAccountId().equals(accountId)) {
					Account account = mAccountsController.getAccount(accountId);
					Presence presence = new Presence(remoteAddress, account);
					presence.setNickname(session.getPresence().getNickname());
					session.setPresence(presence);
				}
			}
		}
		fireOnBuddyListUpdated();
	}

	@Override
	public void editBuddyName(String accountId, String remoteAddress, String newName) {
		String buddyKey = getBuddyKey(accountId, remoteAddress);
		if (mBuddyList.containsKey(buddyKey)) {
			IBuddy buddy = mBuddyList.get(buddyKey);
			buddy.setDisplayName(newName);

			if (mXMPPImManager.isConnected(accountId)) {
				if (TextUtils.isEmpty(newName)) {
					mXMPPImManager.Add(accountId, remoteAddress);
				} else {
					mXMPPImManager.Add(accountId, remoteAddress, newName);
				}
			}
		}
		fireOnBuddyListUpdated();
	}

	@Override
	public ArrayList<IBuddy> getListOfBuddies() {
		ArrayList<IBuddy> tmpBuddyList = new ArrayList<IBuddy>(mBuddyList.values());
		syncWithNativeContactList(tmpBuddyList);
		sortBuddyList(tmpBuddyList);
		return tmpBuddyList;
	}

	@Override
	public ArrayList<IBuddy> getListOfBuddies(IBuddy.EBuddyType buddyType) {
		ArrayList<IBuddy> tmpBuddyList = new ArrayList<IBuddy>();
		for (IBuddy buddy : mBuddyList.values()) {
			if (buddy.getBuddyType() == buddyType) {
				tmpBuddyList.add(buddy);
			}
		}
		sortBuddyList(tmpBuddyList);
		return tmpBuddyList;
	}

	@Override
	public ArrayList<IBuddy> getListOfOnlineBuddies() {
		ArrayList<IBuddy> tmpBuddyList = new ArrayList<IBuddy>();
		for (IBuddy presence : mBuddyList.values()) {

			Presence pres = presence.getPresence();

			// Only add this object if it contains a presence, and that presence is NOT
			// offline
			if ((pres != null) && 
					!Presence.isOfflineOrUnknown(pres.getStatus())) {
				tmpBuddyList.add(presence);
			}
		}
		syncWithNativeContactList(tmpBuddyList);
		sortBuddyList(tmpBuddyList);
		return tmpBuddyList;
	}

	@Override
	public ArrayList<IBuddy> getListOfSubscribedBuddies() {
		ArrayList<IBuddy> tmpBuddyList = new ArrayList<IBuddy>();
		for (IBuddy buddy: mBuddyList.values()) {
			Presence presence = buddy.getPresence();
			if ((presence != null) && presence.isSubscribed()) {
				tmpBuddyList.add(buddy);
			}
		}
		sortBuddyList(tmpBuddyList);
		return tmpBuddyList;
	}

	/**
	 * A buddy is handled here when its type's ordinal equals that of EAccountType.Sip, and it is
	 * then cast to SipBuddy. If its contact id no longer resolves, the buddy is removed from both
	 * the given list and the map. Otherwise, a mismatch in either the display name or the presence
	 * nickname copies the contact's display name into both and refreshes the first and last names.
	 * This path expects the SipBuddy to have a presence.
	 */
	private void syncWithNativeContactList(ArrayList<IBuddy> tmpBuddyList) {
		for (Iterator<IBuddy> iterator = tmpBuddyList.iterator(); iterator.hasNext();) {
			IBuddy buddy = iterator.next();
			if (buddy.getBuddyType().ordinal() == EAccountType.Sip.ordinal()) {
				SipBuddy sipBuddy = (SipBuddy) buddy;
				ContactDataBase contact = mContactsController.getBaseContactById(sipBuddy.getContactId());
				if (contact == null) {
					iterator.remove();
					String buddyKey = getBuddyKey(buddy.getAccount(), buddy.getImAddress());
					mBuddyList.remove(buddyKey);
				} else {
					String displayName = contact.getDisplayName();
					if (!TextUtils.equals(sipBuddy.getDisplayName(), displayName) ||
							!TextUtils.equals(sipBuddy.getPresence().getNickname(), displayName)) {
						sipBuddy.setDisplayName(displayName);
						sipBuddy.getPresence().setNickname(displayName);
						ContactData data = mContactsController.getContactFullName(contact);
						sipBuddy.setFirstName(data.getFirstName());
						sipBuddy.setLastName(data.getLastName());
					}
				}
			}
		}
	}

	@Override
	public IBuddy getBuddy(String remoteAddress, String accountId) {
		if(TextUtils.isEmpty(accountId))
		{	
			Account account = getAccountFromImUri(remoteAddress);
			if (account != null) {
				accountId = account.getNickname();
			}
		}

		String buddyCacheID = getBuddyKey(accountId, remoteAddress);
		if (mBuddyList.containsKey(buddyCacheID)) {
			return mBuddyList.get(buddyCacheID);
		}
		return null;
	}

	@Override
	public XmppBuddy getXmppBuddyByPhoneNumber(String pPhoneNumber) {
		XmppBuddy buddy = null;
		Hashtable<String, IBuddy> tmpBuddyList = (Hashtable<String, IBuddy>)mBuddyList.clone();

		if (!TextUtils.isEmpty(pPhoneNumber)) {
			outer: for (IBuddy buddyContact : tmpBuddyList.values()) {
				if (buddyContact.getBuddyType().ordinal() == IBuddy.EBuddyType.XMPP.ordinal()) {
					buddy = (XmppBuddy) buddyContact;
					if (buddy.getVCard() != null) {
						for (VCard.PhoneNumberType type : buddy.getVCard().getPhoneList()) {
							if (pPhoneNumber.equals(type.number)) {
								break outer;
							}
						}
					}
				}
				buddy = null;
			}
		} else {
			buddy = null;
		}

		if ((buddy != null) && !mBuddyList.contains(buddy)) {
			buddy = null;
		}

		return buddy;
	}

	@Override
	public ArrayList<XmppBuddy> getXmppBuddiesByPhoneNumber(String pPhoneNumber) {
		ArrayList<XmppBuddy> buddies = new ArrayList<XmppBuddy>();
		Hashtable<String, IBuddy> tmpBuddyList = (Hashtable<String, IBuddy>)mBuddyList.clone();

		if (!TextUtils.isEmpty(pPhoneNumber)) {
			for (IBuddy buddyContact : tmpBuddyList.values()) {
				if (buddyContact.getBuddyType().ordinal() == IBuddy.EBuddyType.XMPP.ordinal()) {
					XmppBuddy buddy = (XmppBuddy) buddyContact;
					if (buddy.getVCard() != null) {
						for (VCard.PhoneNumberType type : buddy.getVCard().getPhoneList()) {
							if (pPhoneNumber.equals(type.number)) {
								buddies.add(buddy);
							}
						}
					}
				}
			}
		}	
		return buddies;
	}

	@Override
	public ContactFullInfo getContactFromXmppBuddy(XmppBuddy buddy) { 		
		ContactFullInfo entry = new ContactFullInfo();
		entry.setBuddyContact(true);

		entry.setDisplayName(buddy.getDisplayName());

		entry.setFirstName(buddy.getFirstName());
		entry.setLastName(buddy.getLastName());

		//Presence
		entry.setPresence(buddy.getPresence());
		if (entry.getPresence() != null) {
			entry.getPresence().setSubscription(true);
		}

		//Photo
		Bitmap photo = null;
		if (buddy.getPresence() != null) {
			photo = buddy.getPresence().getImage();
		}
		if (buddy.getVCard() != null) {
			photo = buddy.getVCard().getAvatar(); 		
		}
		if(photo != null){
			entry.setPhoto(photo);
		}

		return entry;
	}

	@Override
	public EBuddyFilterType getBuddyFilterType() {
		return mBuddyFilterType;
	}

	@Override
	public void setBuddyFilterType(EBuddyFilterType aBuddyFilterType) {
		// Observers are told after the field is set; fireOnBuddyFilterChanged reads the field when
		// each observer runs.
		mBuddyFilterType = aBuddyFilterType;
		fireOnBuddyFilterChanged();
	}

	/**
	 * Only SIP accounts are affected. Each buddy of that account nickname that has a presence goes
	 * to unknown with an empty note and fires a presence event. One list update follows if at
	 * least one changed.
	 */
	private void removeAccountPresenceChange(Account account) {
		if (account.getType() == EAccountType.Sip) {
			boolean listChanged = false;
			for (IBuddy buddyContact : mBuddyList.values()) {
				if (buddyContact.getAccount().equals(account.getNickname())) {
					Presence presence = buddyContact.getPresence();
					if (presence != null) {
						presence.setStatus(Presence.EPresenceStatus.eUnknown);
						presence.setPresenceNote("");
						fireOnBuddyPresenceChanged(presence);
						listChanged = true;
					}
				}
			}
			if (listChanged) {
				fireOnBuddyListUpdated();
			}
		}
	}

	public String getBuddyKey(String account, String remoteAddress) {
		return String.format("%s|%s", account, remoteAddress);
	}

	private void sortBuddyList(ArrayList<IBuddy> pBuddyList) {
		// The sort order is read once per sort. A value of 1 compares first names first; any other
		// value compares last names first. The comparison ignores case.
		final int sortOrder = Utils.getContactSortOrder();
		Collections.sort(pBuddyList, new Comparator<IBuddy>() {
			@Override
			public int compare(IBuddy lhs, IBuddy rhs) {
				String name1 = getName4Compare(lhs, sortOrder);
				String name2 = getName4Compare(rhs, sortOrder);
				return name1.compareToIgnoreCase(name2);
			}
		});
	}

	/**
	 * Falls back from the preferred name to the other name part, then to the display name, and
	 * never returns null. Example: with sortOrder 1, first name "" and last name "Lee", the result
	 * is "Lee"; with all three empty or null, it is "".
	 */
	private String getName4Compare(IBuddy buddy, int sortOrder) {
		String name4Compare = "";
		if (sortOrder == 1) {
			name4Compare = buddy.getFirstName();
			if (TextUtils.isEmpty(name4Compare)) {
				name4Compare = buddy.getLastName();
			}
		} else {
			name4Compare = buddy.getLastName();
			if (TextUtils.isEmpty(name4Compare)) {
				name4Compare = buddy.getFirstName();
			}
		}

		if(TextUtils.isEmpty(name4Compare)) {
			name4Compare = buddy.getDisplayName();
		}

		return (name4Compare != null) ? name4Compare : "";
	}

	/**
	 * Returns the first account, in getAccounts order, whose domain equals the URI's domain and
	 * that already has a buddy keyed under its nickname and this URI. URIs without a domain always
	 * give null.
	 */
	private Account getAccountFromImUri(String imUri){
		IImCtrlEvents.SplittedAddress splitted = new IImCtrlEvents.SplittedAddress(imUri);
		Account account = null;
		if (splitted.hasDomain()) {
			// Try to find an account that has the same domain
			String domain = splitted.Domain;
			for (Account a : mAccountsController.getAccounts()) {
				if (a.getDomain().equals(domain)) {
					// See if we find the buddy to go with this account
					if (mBuddyList.containsKey(getBuddyKey(a.getNickname(), imUri))) {
						// Found the buddy, we will use this account
						account = a;
						break;
					}
				}
			}
		}
		return account;
	}

	/*
	 * Function iterates over all contacts and add to reference register all that have extensions for accounts
	 */
	private synchronized void loadSipBuddiesFromDB() {
		// Runs only when at least one SIP account exists. Each contact with a non-empty extension
		// and a resolvable contact record becomes a SipBuddy. Existing SIP entries are updated in
		// place; everything else gets a new object in the map. Buddies whose contacts were deleted
		// are not removed here; the sync in the list getters does that. No observer event is fired
		// from here.
		Log.d("BuddyController", "loadSipBuddiesFromDB()");
		List<Account> accountList = ((IAccountsCtrlActions) mController.getAccountsCtrl().getEvents()).getAccounts(EAccountType.Sip);
		if (accountList != null && accountList.size() > 0) {
			ContactsDB lvContactsDb = new ContactsDB(Utils.getContext());
			for (Integer contactId : lvContactsDb.getAllContactsWithExtensions()) {
				String SIPExtensionForUseWithDomain = lvContactsDb.getExtensionWithDomainForUser(contactId);
				if (!TextUtils.isEmpty(SIPExtensionForUseWithDomain)) {
					// We will only add contacts that have an SipExtension 
					ContactDataBase baseContact = mContactsController.getBaseContactById(contactId);
					if (baseContact != null) {						
						// Try to find the account that was chosen for this contact
						Account account = null;
						String accountNickname = lvContactsDb.getAccountForUser(contactId);

						// The account stored for the contact is preferred; a nickname that no
						// longer resolves falls through to the domain match below.
						if (!TextUtils.isEmpty(accountNickname)) {
							account = mAccountsController.getAccount(accountNickname);
						}

						// No usable account was chosen, pick the first one
						// with a matching domain
						if (account == null) {
							for (Account a : accountList) {
								if (SIPExtensionForUseWithDomain.endsWith(a.getDomain())) {
									account = a;
									break;
								}
							}
						}
						
						if (account != null) {
							String key = getBuddyKey(account.getNickname(), SIPExtensionForUseWithDomain);
							SipBuddy buddy = null;
							ContactData data = mContactsController.getContactFullName(baseContact);
							boolean exists = false;

							// An entry under this key that is not a SipBuddy is replaced by a new
							// SipBuddy rather than updated.
							if (mBuddyList.containsKey(key) &&
									mBuddyList.get(key) instanceof SipBuddy) {									
								buddy = (SipBuddy)mBuddyList.get(key);
								exists = true;
							} else {
								buddy = new SipBuddy();
								mBuddyList.put(key, buddy);
							}
							buddy.setContactId(contactId);
							buddy.setImAddress(SIPExtensionForUseWithDomain);
							buddy.setDisplayName(baseContact.getDisplayName());
							if (data != null) {
								buddy.setFirstName(data.getFirstName());
								buddy.setLastName(data.getLastName());
							}
							buddy.setAccount(account.getNickname());
							// For an existing buddy only the photo is refreshed, and only on
							// presence accounts whose buddy already has a presence. Status and
							// subscription are left alone.
							if (exists) {
								if (account.getIsIMPresence() && buddy.getPresence() != null) {
									buddy.getPresence().setImage(baseContact.getPhoto());
								}
							} else { 
								// This is a new buddy
								Presence presence;
								// Only add presence if account type is IM Presence
								if(account.getIsIMPresence()) {
									presence = new Presence(SIPExtensionForUseWithDomain, account);
									presence.setNickname(baseContact.getDisplayName());
									presence.setImage(baseContact.getPhoto());

									// A buddy that comes while its account is registered is subscribed to
									// now; the others are once their account registers.
									if (account.isRegistered())
										mSIPImManager.Subscribe(account.getNickname(), SIPExtensionForUseWithDomain);
									// Check to see if the account is enabled
									if (!account.isEnabled()) {
										// Since account is NOT enabled, then the presence state is NOT found
										// (unknown)
										presence.setStatus(Presence.EPresenceStatus.eUnknown);
									}
									buddy.setPresence(presence);
								} else { // Set Unknown presence for non (IM presence)
									// Non-presence accounts still get a Presence so that the UI
									// has a nickname, but its status is always unknown and no
									// subscription is made.
									presence = new Presence(SIPExtensionForUseWithDomain, account);
									presence.setNickname(baseContact.getDisplayName());
									// Since this is NOT an account with presence, then the presence state IS
									// always unknown
									presence.setStatus(Presence.EPresenceStatus.eUnknown);
									buddy.setPresence(presence);
								}
							}
						}
					}
				}
			}
			// A failed close is only logged, so the buddies already loaded remain.
			try {
				lvContactsDb.close();
			} catch (Exception ex) {
				Log.e("BuddyController", "DB close failed " + ex);
			}
		}
	}

	private void fireOnBuddyListUpdated() {
		notifyObserver(new INotificationAction<IBuddyCtrlObserver>() {

			@Override
			public void execute(IBuddyCtrlObserver observer) {
				observer.onBuddyListUpdated();
			}
		});
	}

	private void fireOnBuddyPresenceChanged(final Presence aPresence) {
		// The presence reference is captured, so observers receive the object itself; later
		// changes to it stay visible to them.
		notifyObserver(new INotificationAction<IBuddyCtrlObserver>() {
			@Override
			public void execute(IBuddyCtrlObserver observer) {
				observer.onBuddyPresenceChanged(aPresence);
			}
		});
	}

	private void fireOnBuddyFilterChanged() {
		notifyObserver(new INotificationAction<IBuddyCtrlObserver>() {
			@Override
			public void execute(IBuddyCtrlObserver observer) {
				observer.onBuddyFilterChanged(mBuddyFilterType);
			}
		});

	}

	private void fireOnSubscriptionRequest() {
		notifyObserver(new INotificationAction<IBuddyCtrlObserver>() {
			@Override
			public void execute(IBuddyCtrlObserver observer) {
				observer.onSubscriptionRequest();
			}
		});
	}

	// Helper function to ensure method is called on UI thread
	private void fireOnBuddyRequestNumberChanged(final int newRequestCount, final int allRequestsCount) {
		// Runs at once when already on the main thread; otherwise it posts the call. The counts
		// are computed by the caller beforehand, so a posted call delivers the values from when it
		// was posted.
		if (Threading.isOnMainThread()) {
			buddyReqNoChangedNotifyObservers(newRequestCount, allRequestsCount);
		} else {
			Threading.executeOnMainThread(new Runnable() {

				@Override
				public void run() {
					buddyReqNoChangedNotifyObservers(newRequestCount, allRequestsCount);
				}
			});
		}
	}

	private void buddyReqNoChangedNotifyObservers(final int newRequestCount, final int allRequestCount) {
		notifyObserver(new INotificationAction<IBuddyCtrlObserver>() {
			@Override
			public void execute(IBuddyCtrlObserver observer) {
				observer.onBuddyRequestNumberChanged(newRequestCount, allRequestCount);
			}
		});    	
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail aVoiceMail) {
	}

	@Override
	public int getNumberOfContactsWithPresence() {
		return mBuddyList.keySet().size();
	}

	@Override
	public void onContactsChange() {
		loadSipBuddiesFromDB();
	}

	@Override
	public void onItemPurchasedStateChange(EBillingItem aItem, boolean aValue) {
		try{
			Log.v("BuddyController", "onItemPurchasedStateChange");
			if (aItem == EBillingItem.IMPSFeature)
			{
				Log.v("BuddyController", "IMPS");
				refreshBuddyStuff(null, true);
			}
		} catch (Exception ex) { Log.v("BuddyController", "e: " + ex); }
	}

	@Override
	public void onBillingNotificationPending() {
	}


	@Override
	public List<BuddyRequest> getBuddyRequestsList() {
		ISettingsCtrlActions settings =
				(ISettingsCtrlActions) mController.getSettingsCtrl().getEvents();
		boolean IMPS = settings.getBool(ESetting.ImPresence);
		if (!IMPS)
		{
			return new ArrayList<BuddyRequest>();
		}
		return new ArrayList<BuddyRequest>(mBuddyRequstsList);
	}

	@Override
	public List<BuddyRequest> getBuddyRequestsList(final IBuddyRequest.EBuddyRequestType demandedType) {
		ISettingsCtrlActions settings =
				(ISettingsCtrlActions) mController.getSettingsCtrl().getEvents();
		boolean IMPS = settings.getBool(ESetting.ImPresence);
		if (!IMPS)
		{
			return new ArrayList<BuddyRequest>();
		}
		Log.d("BuddyController", "getBuddyRequestsList() called for type: " + demandedType.toString());
		List<BuddyRequest> results = new ArrayList<BuddyRequest>();
		for (BuddyRequest request : mBuddyRequstsList) {
			if (request.getType() == demandedType) {
				results.add(request);
			}
		}
		return results;
	}

	@Override
	public void addNewBuddyRequest(BuddyRequest newRequest) {
		Log.d("BuddyController", "Adding request to list: " + newRequest.getUri());
		ISettingsCtrlActions settings =
				(ISettingsCtrlActions) mController.getSettingsCtrl().getEvents();
		boolean IMPS = settings.getBool(ESetting.ImPresence);
		if (!IMPS)
		{
			Log.d("BuddyController", "Adding request to list - IMPS disabled, ignore");
		}
		else
		{
			// Only add this to the list if this is not already in the list
			if (!isRequestInList(newRequest)) {
				newRequest.setIsNewRequest(true);
				mBuddyRequstsList.add(newRequest);
				fireOnBuddyRequestNumberChanged(getNewRequestsCount(), getBuddyRequestsCount());
				fireOnSubscriptionRequest();
			}
			for (BuddyRequest request : mBuddyRequstsList) {
				Log.i("BuddyController", " request a " + request);
			}
		}
	}

	@Override
	public void removeRequestFromList(BuddyRequest request) {
		Log.d("BuddyController", "Removing request from list: " + request.getUri());
		if (isRequestInList(request)) {
			mBuddyRequstsList.remove(request);
			fireOnBuddyRequestNumberChanged(getNewRequestsCount(), getBuddyRequestsCount());
		}
		for (BuddyRequest requestR : mBuddyRequstsList) {
			Log.i("BuddyController", " request r " + requestR);
		}
	}

	@Override
	public int getBuddyRequestsCount() {
		ISettingsCtrlActions settings =
				(ISettingsCtrlActions) mController.getSettingsCtrl().getEvents();
		boolean IMPS = settings.getBool(ESetting.ImPresence);
		if (!IMPS)
		{
			return 0;
		}
		Log.d("BuddyController", "getBuddyRequestsCount() called : " + mBuddyRequstsList.size());
		return mBuddyRequstsList.size();
	}

	@Override
	public int getNewRequestsCount() {
		int count = 0;
		ISettingsCtrlActions settings =
				(ISettingsCtrlActions) mController.getSettingsCtrl().getEvents();
		boolean IMPS = settings.getBool(ESetting.ImPresence);
		if (IMPS)
		{
			Log.d("BuddyController", "getNewRequestsCount() called");
			for (BuddyRequest request : mBuddyRequstsList) {
				count = request.isNewRequest() ? count + 1 : count;
			}
		}
		return count;
	}

	@Override
	public void setAllBuddyRequestsSeen() {
		Log.d("BuddyController", "getNewRequestsCount() called");
		for (BuddyRequest request : mBuddyRequstsList) {
			request.setIsNewRequest(false);
		}
		fireOnBuddyRequestNumberChanged(0, getBuddyRequestsCount());
	}

	/**
	 * Observers are not told about the count change here.
	 */
	private void clearBuddyRequestsList(){
		Log.d("BuddyController", "Deleting buddy requests list!");
		mBuddyRequstsList.clear();
	}

	@Override
	public void handleGenbandResponse(final BuddyRequest request, final IBuddyRequest.EGenbandResponseType responseType) {
		Account account = mAccountsController.getAccount(request.getAccountNickname());
		if (account == null) {
			Log.e("BuddyController", "Genband account not defined!");
		} else {
			// The SOPI user name is built as "userName@domain" from the account settings.
			final String username = account.getUserName() + "@" + account.getDomain();
			final String password = account.getPassword();
			final String server = account.getStr(EAccSetting.GenbandAccSopiServer);
			final String URI = request.getUri();
			final String httpUserAgent = LocalString.getBrandedString(((ISettingsCtrlActions) mController.getSettingsCtrl().getEvents()).getStr(ESetting.HttpUserAgent));
			final boolean ignoreSopiCertVerify = account.getBool(EAccSetting.GenbandAccIgnoreSopiCertVerify);
			Runnable responseTask = 
					new Runnable() {
				@Override
				public void run() {
					try {
						switch (responseType) {
						case Approve:
							PresenceAuthorizationSopiClient.addAuthorizedUserRequest(username, password, server, URI, httpUserAgent, ignoreSopiCertVerify);
							break;
						case ApproveAndAdd:
							PresenceAuthorizationSopiClient.addAuthorizedUserRequest(username, password, server, URI, httpUserAgent, ignoreSopiCertVerify);
							break;
						case Decline:
							PresenceAuthorizationSopiClient.addBannedUserRequest(username, password, server, URI, httpUserAgent, ignoreSopiCertVerify);
							break;
						case ShowOffline:
							PresenceAuthorizationSopiClient.addPoliteBlockedUserRequest(username, password, server, URI, httpUserAgent, ignoreSopiCertVerify);
							break;
						default:
							Log.d("BuddyController", "Unknown response type!");
							break;
						}
					} catch (GenbandException e) {
						Log.d("BuddyController", "Error executing SOPI request: " + e.getMessage());
					}
				} //run end
			};
			Thread responseThread = new Thread(responseTask);
			responseThread.start();
			removeRequestFromList(request);
		}
	}

	@Override
	public void handleXmppResponse(final BuddyRequest request, final IBuddyRequest.EXmppResponseType responseType) {
		String accountId = null;
		String nick = !TextUtils.isEmpty(request.getDisplayName()) ? request.getDisplayName() : accountId;
		IBuddy buddy = null;
		switch (responseType) {
		case Accept:
			buddy = getBuddy(request.getUri(), request.getAccountNickname());
			nick = (buddy != null) ? buddy.getDisplayName() : nick;
			AcknowledgeSubscriptionRequest(request.getAccountNickname(), request.getUri(), nick, true);
			break;
		case Ignore:
			//do nothing
			break;
		case Block:
			AcknowledgeSubscriptionRequest(request.getAccountNickname(), request.getUri(), null, false);
			break;
		default:
			Log.d("BuddyController", "Unknown response type!");
			break;
		}
		removeRequestFromList(request);
	}

	/**
	 * Uses BuddyRequest.equals, so what counts as a duplicate depends on that method.
	 */
	private boolean isRequestInList(BuddyRequest newRequest){
		boolean inList = false;
		for (BuddyRequest request : mBuddyRequstsList) {
			inList = request.equals(newRequest) ? true : inList;
		}
		return inList;
	}

	@Override
	public void acceptAllBuddyRequests() {
		ISettingsCtrlActions settingsCtrl = (ISettingsCtrlActions) mController.getSettingsCtrl().getEvents();
		if (settingsCtrl.genbandEnabled()){
			PresenceWatcherSubsClient watcher = PresenceWatcherSubsClient.getInstance();
			if (watcher != null) {
				watcher.suppressPresenceWatcherRefresh(true);
			}
		}
		List<BuddyRequest> requestsCopy = new ArrayList<BuddyRequest>();
		requestsCopy.addAll(mBuddyRequstsList);
		for (final BuddyRequest request : requestsCopy) {
			if (request.getType() == IBuddyRequest.EBuddyRequestType.Genband) {
				handleGenbandResponse(request, IBuddyRequest.EGenbandResponseType.Approve);		
				List<GenbandContactDataObject> contactWithSamePredefinedUri = ((IGenbandContactCtrlEvents) mController.getGenbandContactCtrl().getEvents()).getContactByAddress(request.getUri(), request.getAccountNickname());
				// Only add to the PAB when no contact with this address exists yet
				if (contactWithSamePredefinedUri == null || contactWithSamePredefinedUri.isEmpty()) {
					GenbandContactDataObject eContact = new GenbandContactDataObject();
					eContact.setAccountId(request.getAccountNickname());
					eContact.setPrimaryContact(request.getUri());
					eContact.setName(TextUtils.isEmpty(request.getDisplayName()) ? request.getUri() : request.getDisplayName());
					eContact.setType(com.lanvino.common.controller.contact.genband.GenbandContactDataObject.ContactType.ePab);
					eContact.setBuddy(true);
					try {
						((IGenbandContactCtrlEvents) mController.getGenbandContactCtrl().getEvents()).addAddressBookEntry(eContact);
					} catch (GenbandException e) {
						Log.e("BuddyController", "Exception while adding friend to the PAB: " + request.getUri());
						e.printStackTrace();
					}
				}
			} else if (request.getType() == IBuddyRequest.EBuddyRequestType.Xmpp) {
				handleXmppResponse(request, IBuddyRequest.EXmppResponseType.Accept);
			}
		}
	}

	@Override
	public void declineAllBuddyRequests() {
		ISettingsCtrlActions settingsCtrl = (ISettingsCtrlActions) mController.getSettingsCtrl().getEvents();
		if (settingsCtrl.genbandEnabled()) {
			PresenceWatcherSubsClient watcher = PresenceWatcherSubsClient.getInstance();
			if (watcher != null) {
				watcher.suppressPresenceWatcherRefresh(true);
			}
		}
		List<BuddyRequest> requestsCopy = new ArrayList<BuddyRequest>();
		requestsCopy.addAll(mBuddyRequstsList);
		for (BuddyRequest request : requestsCopy) {
			if (request.getType() == IBuddyRequest.EBuddyRequestType.Genband) {
				handleGenbandResponse(request, IBuddyRequest.EGenbandResponseType.Decline);		
			} else if (request.getType() == IBuddyRequest.EBuddyRequestType.Xmpp) {
				handleXmppResponse(request, IBuddyRequest.EXmppResponseType.Block);
			}
		}
	}

	private void removeRequestsForDisconectedAccount(String accountId) {
		// Uses the iterator's remove to drop entries while walking the live list, and re-announces
		// the counts even when nothing was removed.
		Iterator<BuddyRequest> iterator = mBuddyRequstsList.iterator();
		while (iterator.hasNext()) {
			BuddyRequest tempRequst = iterator.next();
			if (tempRequst.getAccountNickname().equals(accountId)) {
				iterator.remove();
			}
		}
		fireOnBuddyRequestNumberChanged(getNewRequestsCount(), getBuddyRequestsCount());
	}

	@Override
	public void onProvisioningLoginStateChanged ( EProvisioningLoginState pNewState ){
		// Only a logout clears the pending requests; the buddy map itself stays untouched.
		if( pNewState == EProvisioningLoginState.LoggedOut ){
			clearBuddyRequestsList();
		}
	}

	@Override
	public void onProvisioningError ( ProvisioningError pProvisioningError ){
	}

}
