/*
 * Keeps the friend lists (personal address book entries fetched through AddressBookSopiClient,
 * merged with local buddies from the buddy controller), the directory search results, and the
 * presence subscriptions for those friends. An address-book change event starts a background load
 * that fills the synchronized backing list mPabAllContactSync and diffs it into new, modified and
 * deprecated lists. A posted main-thread step then builds or patches the display lists mPabAll,
 * mFriendsAll and mFriendsOnline and notifies observers. User add, modify and delete calls each
 * run the server request on a new thread and post the same kind of patch. Presence events rewrite
 * presence on matching entries. The first completed load must build the lists through
 * friendContactListInitialised, tracked by mPabFriendsInitialised, before incremental patches
 * apply.
 */
package com.lanvino.common.controller.contact.genband;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.protocols.SIPImManager;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.suainterface.IPresenceWatcherSubsObserver;
import com.lanvino.common.suainterface.ISopiAddrBookCtrlObserver;
import com.lanvino.common.suainterface.PresenceWatcherSubsClient;
import com.lanvino.common.suainterface.RegistrationManager;
import com.lanvino.common.suainterface.SopiAddrBookSubsClient;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.genband.adrbook.AddressBookSopiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Controller responsible for initiating Address Book loading
 */
public class GenbandContactsCtrlNew extends RCtrlBase<IGenbandContactCtrlObserver, IGenbandContactCtrlEvents>
		implements IAccountsCtrlObserver, IBuddyCtrlObserver, IGenbandContactCtrlEvents, IPresenceCtrlObserver,
			IProvisioningCtrlObserver, ISettingsObserver, IPresenceWatcherSubsObserver, ISopiAddrBookCtrlObserver {

	
	/**
	 * Within this class it is only ever set to true, by initSubscription when an account has a
	 * non-blank presence list URI. Once it is true, initSubscription keeps a buddy's existing
	 * presence object instead of replacing it with a fresh offline one.
	 */
	public static boolean PRESENCE_LIST_ENABLED = false;
	
	
	/**
	 * Debugging constant
	 */
	final static String LOG_TAG = "GenbandContactsCtrlNew";
	
	/**
	 * Backing copy of the address-book entries as last loaded or edited. Worker threads and the
	 * main thread both use it. Every multi-step use (iteration, contains plus add, clear plus
	 * addAll, sort) holds the list's own monitor, because the synchronized wrapper guards only
	 * single calls. mPabAll holds separate clone objects built from it.
	 */
	private List<GenbandContactDataObject> mPabAllContactSync = Collections.synchronizedList(new ArrayList<GenbandContactDataObject>());	
	
	/*
	 *  List of new friends loaded from contact book
	 */
	private List<GenbandContactDataObject> mNewFriendsLoaded = new ArrayList<>();
	
	/*
	 *  List of deprecated friends loaded from contact book
	 */	
	private List<GenbandContactDataObject> mDeprecatedFriendsLoaded = new ArrayList<>();
	
	/*
	 *  List of modified friends loaded from contact book
	 */	
	private List<GenbandContactDataObject> mModifiedLoaded = new ArrayList<>();
	
	/*
	 *  List of modified friends loaded from contact book by user operation
	 */	
	private List<GenbandContactDataObject> mModified = Collections.synchronizedList(new ArrayList<GenbandContactDataObject>());
	
	/*
	 *  List of new friends loaded from contact book by user operation
	 */	
	private List<GenbandContactDataObject> mNewFriends = Collections.synchronizedList(new ArrayList<GenbandContactDataObject>());
	
	/*
	 *  List of deprecated friends loaded from contact book by user operation
	 */	
	private List<GenbandContactDataObject> mDeprecatedFriends = Collections.synchronizedList(new ArrayList<GenbandContactDataObject>());
	
	/**
	 * List of the loaded directory contacts
	 */
	private List<GenbandContactDataObject> mDirectorySearchData = new ArrayList<GenbandContactDataObject>();
	
	/**
	 * Current search string for the directory list
	 */
	private String mDirectorySearchString = null;
	
	/**
	 * Error message stored for the display on the UI thread
	 */
	private String errorMessage;	

	/**
	 * Indicates what is the status of the first loading friend list process 
	 */
	private FirstLoadingFriendsStatusType firstLoadingFriendsStatus = FirstLoadingFriendsStatusType.eUninitialised;
	
	/**
	 * Flag set to true in case friends contact list initialised
	 */
	private boolean mPabFriendsInitialised = false;
	
	/**
	 * Flag set to true in case friends contact is enabled
	 */
	private boolean mFriendsEnabled = false;
	
	/**
	 * Thread running loadFriendContactData(aAccountId) method
	 */
	Thread runningLoadingFriendsContactDataThread = null;
		
	/**
	 * Reference to SettingsCtrlActions
	 */	
	private ISettingsCtrlActions mSettingsCtrl;	
	
	/**
	 * HTTP user agent
	 */
	private String httpUserAgent;
		
	/**
	 * Counter incremented each time new subscription is initiated, decremented each time exists subsctiption is ended 
	 */
	private int presenceSubscriptionsCounter = 0;
	
	/**
	 *  Current provisioning login state
	 */
	private EProvisioningLoginState provisioningLoginState;
	
	/**
	 * Reference to SIPImManager
	 */
	private SIPImManager mSIPImManager;
	
	/**
	 * Reference to AccountsCtrlActions
	 */
	private IAccountsCtrlActions mAccountsCtrl;	
	
	/**
	 * Flag indicates if all friends are unsubscribed in background
	 */
	private boolean mAllFriendsUnsubscribedInBackground = false;
	
	/**
	 * List of friends to subscribe
	 */
	private HashSet<GenbandContactDataObject> mFriendsToSubscribe = null;
	
	/**
	 * Indicates whether subscribe all operation should be stopped or not
	 */
	private boolean mBatchSubscribeToStop = false;

	/**
	 * Buddy Controller
	 */
	private IBuddyCtrlEvents mBuddyCtrl;

	/**
	 * Presence Watcher Subscription
	 */
	private PresenceWatcherSubsClient mPresenceWatcherSubs;

	/**
	 * Flag used to guard reloading buddy list
	 */
	private boolean mReloadBuddyListThreadrunning = false;
	
	/**
	 * Flag indicating whether to refresh UI or not
	 */
	private boolean mPreventRefresh = false;
	
	/**
	 * List of copied PAB contacts
	 */
	private List<GenbandContactDataObject> mPabAll;

	/**
	 * List of All Local Contacts
	 */
	private List<GenbandContactDataObject> mLocalBuddiesAll;

	/**
	 * List of Online local contacts
	 */
	private List<GenbandContactDataObject> mLocalBuddiesOnline;

	/**
	 * List of All Friends
	 */
	private List<GenbandContactDataObject> mFriendsAll;

	/**
	 * List of Online friends. Updated by onBuddyPresenceChanged()
	 */
	private List<GenbandContactDataObject> mFriendsOnline;

	/**
	 * List of Searched All Friends
	 */
	private List<GenbandContactDataObject> mFriendsSearchedAll;

	/**
	 * List of Searched Online friends
	 */
	private List<GenbandContactDataObject> mFriendsSearchedOnline;

	/**
	 * Current friends search string
	 */
	private String mFriendsSearchString;
	
	/**
	 * Reference to top-level controller
	 */
	private IController mController;
	
	/**
	 * Reference to Android context
	 */
	private Context mContext;
	
	/**
	 * Progress of the first address-book load. onAddressBookChanged moves it from eUninitialised
	 * to eInProgress when it starts a loader. The loader's main-thread completion moves it to
	 * eFinished. cleanFriendList and a fresh registration of the primary SIP account reset it to
	 * eUninitialised. isFirstLoadingFriends reports true only in eInProgress.
	 */
	private enum FirstLoadingFriendsStatusType {
		
		eUninitialised,
		
		eInProgress,
		
		eFinished;
	}

	/**
	 * Constructor
	 * @param aController
	 * @param aContext
	 */
	public GenbandContactsCtrlNew(IController aController, Context aContext) {
		// Registers this controller as an observer of the accounts, presence, provisioning and
		// buddy controllers, and of the two subscription clients when they are available. It then
		// creates every list empty, so getters and loops can run before any load.
		mController = aController;
		mContext = aContext;
		
		mAccountsCtrl = (IAccountsCtrlActions) mController.getAccountsCtrl().getEvents();
		mController.getAccountsCtrl().getObservable().attachObserver(this);
		mSettingsCtrl = (ISettingsCtrlActions) mController.getSettingsCtrl().getEvents();
		mController.getPresenceCtrl().getObservable().attachObserver(this);
		// The login state is read once here, so onAccountStatusChanged can test for LoggedIn even
		// before any provisioning event arrives.
		provisioningLoginState =
				((IProvisioningCtrlActions) mController.getProvisioningCtrl().getEvents()).getLoginState();
		mController.getProvisioningCtrl().getObservable().attachObserver(this);
		mSIPImManager = SIPImManager.getInstance();
		// The user agent is resolved only here and is passed unchanged to every SOPI request. A
		// later settings change does not refresh it.
		httpUserAgent = LocalString.getBrandedString(mSettingsCtrl.getStr(ESetting.HttpUserAgent));	
		
		mBuddyCtrl = (IBuddyCtrlEvents) mController.getBuddyCtrl().getEvents();
		mController.getBuddyCtrl().getObservable().attachObserver(this);
		SopiAddrBookSubsClient sopiAbSubscribe = SopiAddrBookSubsClient.getInstance(mController
				.getAccountsCtrl());
		// This client delivers onAddressBookChanged, which starts every address-book load. If no
		// instance is returned, only an error is logged and the controller gets no change events
		// from it.
		if (sopiAbSubscribe != null)
			sopiAbSubscribe.attachObserver(this);
		else
			Log.e(LOG_TAG, "Failed to get instace of SopiAddrBookSubsClient");

		// The watcher client may stay null. unsubscribeFriendList checks it for null before
		// stopping the subscription.
		mPresenceWatcherSubs = PresenceWatcherSubsClient.getInstance(mController.getAccountsCtrl(), mBuddyCtrl);
		if (mPresenceWatcherSubs != null)
			mPresenceWatcherSubs.attachObserver(this);
		else
			Log.e(LOG_TAG, "Failed to get instace of PresenceWatcherSubsClient");
		
		// Intialise list
		mPabAll = new ArrayList<GenbandContactDataObject>();
		mLocalBuddiesAll = new ArrayList<GenbandContactDataObject>();
		mLocalBuddiesOnline = new ArrayList<GenbandContactDataObject>();
		mFriendsAll = new ArrayList<GenbandContactDataObject>();
		mFriendsOnline = new ArrayList<GenbandContactDataObject>();
		mFriendsSearchedAll = new ArrayList<GenbandContactDataObject>();
		mFriendsSearchedOnline = new ArrayList<GenbandContactDataObject>();
		// Initialise filter
		mFriendsSearchString = "";
	}

	//------------------------------------------------------------------------------------------
	// IRealCtrlBase IMPLEMENTATION
	//------------------------------------------------------------------------------------------	

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aCtrl) {
		// Only the presence observer is detached here. The other attachments made in the
		// constructor stay in place.
		mController.getPresenceCtrl().getObservable().detachObserver(this);
	}
	
	@Override
	public void shutDown() throws Throwable {
	}
	
	/**
	 * The controller acts as its own events interface, so callers get the action methods of this
	 * same instance.
	 */
	@Override
	public IGenbandContactCtrlEvents getEvents() {
		return this;
	}
	

	//------------------------------------------------------------------------------------------
	// IGenbandContactCtrlEvents IMPLEMENTATION
	//------------------------------------------------------------------------------------------	
	
	@Override
	public GenbandContactDataObject getContactItem(int aPos, boolean allContacts, boolean ignoreSearch) throws GenbandException {
		// The list comes from getList, so aPos must be below getListSize called with the same two
		// flags. Otherwise List.get throws IndexOutOfBoundsException.
		List<GenbandContactDataObject> list = getList(allContacts, ignoreSearch);
		return list.get(aPos);
	}

	@Override
	public int getListSize(boolean allContacts, boolean ignoreSearch) throws GenbandException {
		// The size is read from the live list reference, which main-thread updates can replace or
		// resize between calls.
		List<GenbandContactDataObject> list = getList(allContacts, ignoreSearch);
		return list.size();
	}

	/**
	 * Linear search of mFriendsAll by exact name and account id. A null aAccountId never matches,
	 * so the result is then null. itemFound keeps the last examined element during the loop, which
	 * is why isFound decides the return value.
	 */
	@Override
	public GenbandContactDataObject getContact(String aName, String aAccountId) {
		GenbandContactDataObject itemFound = null;
		boolean isFound = false;
		
		if(mFriendsAll == null || mFriendsAll.isEmpty()) {
			return null; 
		}
		
		// iterate the list and find it
		int i = 0;
		while (!isFound && i < mFriendsAll.size()) {
			itemFound = mFriendsAll.get(i);
			
			if (itemFound.getName() != null && itemFound.getName().equals(aName)) {
				if (aAccountId != null) {
					if (itemFound.getAccountId().equals(aAccountId)) {
						isFound = true;
					}
				}
				
			}
			
			
			i++;
		}		
		
		if(!isFound){	
			return null; 
		} 
		return itemFound;
	}
	
	@Override
	public List<GenbandContactDataObject> getContactByAddress(String aAddress, String aAccountId) {
		// Returns an empty list when nothing matches, and null only when mFriendsAll is null. Each
		// friend's account id must be non-null, because equals is called on it.
		List<GenbandContactDataObject> itemFound = null;
		
		if(mFriendsAll == null){
			return null; 
		}
		
		itemFound = new ArrayList<>();
		Iterator<GenbandContactDataObject> itr = mFriendsAll.iterator();

		while (itr.hasNext()) {

			GenbandContactDataObject dataObject = itr.next();

			// TextUtils.equals treats two nulls as equal, so a null aAddress matches friends whose
			// primary contact is also null.
			if(TextUtils.equals(dataObject.getPrimaryContact(), aAddress) && dataObject.getAccountId().equals(aAccountId)){
				itemFound.add(dataObject);
			}
		}
		
		return itemFound;
	}
	
	@Override
	public List<GenbandContactDataObject> getContactByAddressAndPhone(String aAddress, String aAccountId) {
		// Unlike getContactByAddress, this returns null when aAddress is null. Both return an
		// empty list when nothing matches.
		List<GenbandContactDataObject> itemFound = null;
		
		if(mFriendsAll == null || aAddress == null){
			return null; 
		}
		
		itemFound = new ArrayList<>();
		Iterator<GenbandContactDataObject> itr = mFriendsAll.iterator();

		while (itr.hasNext()) {

			GenbandContactDataObject dataObject = itr.next();

			// The account filter is checked first. Each friend's account id must be non-null,
			// because equals is called on it.
			if(dataObject.getAccountId().equals(aAccountId)){				
				// Exact string equality against the primary contact or any of four phone fields.
				// For example, "5551234" stored only as the fax matches.
				if(aAddress.equals(dataObject.getPrimaryContact()) || aAddress.equals(dataObject.getBusinessPhoneNumber()) || aAddress.equals(dataObject.getFax()) ||
						aAddress.equals(dataObject.getHomePhoneNumber()) || aAddress.equals(dataObject.getMobile())){
					itemFound.add(dataObject);
				}
			}			
		}
		
		return itemFound;
	}
	
	@Override
	public void addAddressBookEntry(final GenbandContactDataObject aDataObject) throws GenbandException {
		// The lock covers only creating and starting the worker thread, so the method returns at
		// once. Failures are not thrown to the caller: they reach observers through
		// fireOnDisplayMessage from the posted main-thread step.
		synchronized (this) {
			Runnable runnable = new Runnable() {

				@Override
				public void run() {

					final List<GenbandContactDataObject> newFriends = new ArrayList<>();
					try {

						// New entries always go to the primary account, whose nickname becomes the
						// entry's account id.
						Account account = getGenbandAccount(null);

						aDataObject.setAccountId(account.getNickname());
						if (aDataObject.getName() == null || aDataObject.getName().equals("")) {
							// An empty display name is built from the parts. For example, first
							// "Ann" and last "Lee" give "Ann Lee".
							aDataObject.setName(aDataObject.getFirstName() + " " + aDataObject.getLastName());
						}
						
						//Set Primary Contact for PAB contact
						if (aDataObject.getPrimaryContact() == null || aDataObject.getPrimaryContact().equals("")){
							// The three checks run in order and each overwrites the previous one.
							// The effective precedence is home, then business, then mobile: with
							// both mobile and home set, the home number becomes the primary
							// contact.
							if (aDataObject.getMobile() != null){
								aDataObject.setPrimaryContact(aDataObject.getMobile());
							}
							if (aDataObject.getBusinessPhoneNumber() != null){
								aDataObject.setPrimaryContact(aDataObject.getBusinessPhoneNumber());
							}
							if (aDataObject.getHomePhoneNumber() != null){
								aDataObject.setPrimaryContact(aDataObject.getHomePhoneNumber());
							}
						}else{
							// With ShowUriDomain on, a bare user part gets the account domain. For
							// example, "alice" becomes "alice@" plus the domain, while a value
							// that already contains "@" is left as it is.
							if (mSettingsCtrl.getBool(ESetting.ShowUriDomain)){
								if(!aDataObject.getPrimaryContact().contains("@")) {
									aDataObject.setPrimaryContact(aDataObject.getPrimaryContact() + "@" + account.getDomain());
								}
							}
						}
						
						// Directory entries saved by the user become personal ones. This matters
						// because friendsContactListUpdated applies modify and delete only to ePab
						// entries.
						if (aDataObject.getType() == GenbandContactDataObject.ContactType.eGab){
							aDataObject.setType(GenbandContactDataObject.ContactType.ePab);
						}

						// The server call comes first. If it throws, no subscription is started,
						// the backing list is not touched, and newFriends stays empty.
						AddressBookSopiClient.addAddressBookEntry(account.getUserName()+"@"+account.getDomain(), 
																  account.getPassword(), 
																  account.getStr(EAccSetting.GenbandAccSopiServer),
																  aDataObject,
																  httpUserAgent,
																  ignoreSopiCertVerify);
						
						// initSubscription may do nothing here, for example when the entry is not
						// a buddy, the account is not registered, or the subscription limit has
						// been reached.
						initSubscription(aDataObject);
						
						synchronized (mPabAllContactSync) {
							// contains relies on the data object's equals, and the sort relies on
							// its natural ordering. The check stops an entry that a concurrent
							// load already inserted from being added twice.
							if (!mPabAllContactSync.contains(aDataObject)){
								mPabAllContactSync.add(aDataObject);
							}
							Collections.sort(mPabAllContactSync);
						}
						
						newFriends.add(aDataObject);

						// errorMessage is a single field shared by every worker in this class. The
						// posted step reads whatever value is current when it runs.
						errorMessage = null;
					}catch (GenbandException aException) {
						errorMessage = aException.getMessage();
						Log.e(LOG_TAG, "Adding data is failed. " + errorMessage);
					}

					// Posted whether or not the server call failed. On failure newFriends is
					// empty, so only the message and a refresh happen.
					Threading.executeOnMainThread(new Runnable() {

						@Override
						public void run() {

							if(errorMessage != null){
								fireOnDisplayMessage(Utils.getResourceString("tSaveContactErrorTitle"), errorMessage);
								errorMessage = null;
							}
							
							// friendsContactListUpdated clears mNewFriends when it adds entries,
							// so it runs while holding that list's monitor.
							synchronized (mNewFriends) {
								// The patch clones aDataObject into a new object for mPabAll and
								// mFriendsAll. The display therefore does not share the caller's
								// instance.
								friendsContactListUpdated(newFriends, null, null);
							}
							
							fireOnFriendsContactListUpdated();
						}
					});
				}

			};

			Thread thread = new Thread(runnable);
			thread.start();
		}
	}


	@Override
	public void modifyAddressBookEntryService(final String aAdreesBookEntryName, final GenbandContactDataObject aDataObject) throws GenbandException {

		synchronized (this) {
			Runnable runnable = new Runnable() {

				@Override
				public void run() {

					final List<GenbandContactDataObject> modified = new ArrayList<>();
					try {
						String accountId = aDataObject.getAccountId();

						// getGenbandAccount falls back to the primary account when the entry's
						// account id is null or empty.
						Account account = getGenbandAccount(accountId);
						
						AddressBookSopiClient.modifyAddressBookEntryService(account.getUserName()+"@"+account.getDomain(), 
																			account.getPassword(), 
																			account.getStr(EAccSetting.GenbandAccSopiServer),
																			aAdreesBookEntryName,
																			aDataObject,
																			httpUserAgent,
																			ignoreSopiCertVerify);

						// The stored backing entry is looked up by its old name. If none matches,
						// obj is null and the dereference below throws, which the catch turns into
						// errorMessage.
						final GenbandContactDataObject obj = getPabContact(aAdreesBookEntryName, accountId);
						
						// A changed primary contact means a different presence address. The old
						// subscription is ended and a new one is started for the new address if
						// the entry is still a buddy.
						if(!obj.getPrimaryContact().equals(aDataObject.getPrimaryContact())){
							if (obj.isBuddy()){
								if (obj.isSubscribed()){
									endSubscription(obj, false);
								}
							}								
							if (aDataObject.isBuddy()){
								if (!aDataObject.isSubscribed()){
									initSubscription(aDataObject);
								}
							}
							
						}else{
							// Same address: a subscribed buddy that stays a buddy just carries the
							// subscribed flag over. One that stops being a buddy is unsubscribed.
							// A previously unsubscribed entry that is now a buddy is subscribed.
							if (obj.isBuddy() && obj.isSubscribed()){
								if (aDataObject.isBuddy()){
									aDataObject.setSubscribed(true);
							    }else{
							    	endSubscription(obj, false);
							    	aDataObject.setSubscribed(false);
							    }		
							}else{
								if (aDataObject.isBuddy()){
									if (!aDataObject.isSubscribed()){
										initSubscription(aDataObject);
									}
								}
							}
						}
						
						// The new values are copied into the existing backing object, so its
						// identity in mPabAllContactSync is kept. The list is re-sorted afterwards
						// because the name may have changed.
						obj.clone(aDataObject, true);
						
						// The patch receives the backing object, and friendsContactListUpdated
						// finds the display entries by its name, which is why the rename runnable
						// below must run first.
						modified.add(obj);

						synchronized (mPabAllContactSync) {
							Collections.sort(mPabAllContactSync);
						}

						errorMessage = null;
						
						
						// friendsContactListUpdated matches entries by name. The display entries
						// must carry the new name before modified is applied, or the update finds
						// nothing. Only the first entry with the old name in each list is renamed.
						Threading.executeOnMainThread(new Runnable() {
							@Override
							public void run() {
						if (!aAdreesBookEntryName.equals(obj.getName())){
							Log.d(LOG_TAG, "Old name: " + aAdreesBookEntryName + " new: " + obj.getName());
							
							for (GenbandContactDataObject elem : mPabAll){
								// elem.getName() must be non-null here, since equals is called on
								// it.
								if (elem.getName().equals(aAdreesBookEntryName)){
									elem.setName(obj.getName());
									break;
								}
							}
							
							for (GenbandContactDataObject elem : mFriendsAll){
								if (elem.getName().equals(aAdreesBookEntryName)){
									elem.setName(obj.getName());
									break;
								}
							}
							
							for (GenbandContactDataObject elem : mFriendsOnline){
								if (elem.getName().equals(aAdreesBookEntryName)){
									elem.setName(obj.getName());
									break;
								}
							}							
						}						
							}
						});
					}catch (Exception aException) {
						errorMessage = aException.getMessage();
						Log.e(LOG_TAG, "Modifiying data is failed. " + errorMessage);
					}
					
					// Posted whether or not the request failed. On failure modified is empty, so
					// only the message and a refresh happen.
					Threading.executeOnMainThread(new Runnable() {

						@Override
						public void run() {
							if(errorMessage != null){
								fireOnDisplayMessage(Utils.getResourceString("tSaveContactErrorTitle"), errorMessage);
								errorMessage = null;
							}
							
							synchronized (mModified) {
								friendsContactListUpdated(null, modified, null);
							}
							
							fireOnFriendsContactListUpdated();
						}
					});
				}

			};

			Thread thread = new Thread(runnable);
			thread.start();
		}
	}

	@Override
	public void deleteAddressBookEntryService(final GenbandContactDataObject aDataObject) throws GenbandException {

		synchronized (this) {
			Runnable runnable = new Runnable() {

				@Override
				public void run() {

					final List<GenbandContactDataObject> deprecatedFriends = new ArrayList<>();
					try {
						
						// The entry is identified on the server and in the backing list by its
						// name.
						String userName = aDataObject.getName();
						String accountId = aDataObject.getAccountId();
							
						Account account = getGenbandAccount(accountId);
						
						AddressBookSopiClient.deleteAddressBookEntryService(account.getUserName()+"@"+account.getDomain(), 
																			account.getPassword(), 
																			account.getStr(EAccSetting.GenbandAccSopiServer),
																			userName,
																			httpUserAgent,
																			ignoreSopiCertVerify);

						// If no stored entry has that name, only the server entry is removed and
						// the display lists are left as they are.
						GenbandContactDataObject obj = getPabContact(userName, accountId);
						if (obj != null){
							synchronized (mPabAllContactSync) {
								mPabAllContactSync.remove(obj);
							}
							// The caller's object is passed on, not the stored one.
							// friendsContactListUpdated removes display entries by name, so either
							// object works.
							deprecatedFriends.add(aDataObject);
							
							if (obj.isBuddy()){
								if (obj.isSubscribed()){
									endSubscription(obj, false);
									
									// A subscription slot was freed, subscribe the next unsubscribed buddy
									if(account.getInt(EAccSetting.GenbandAccMaxSubscribers) > presenceSubscriptionsCounter){
										synchronized (mPabAllContactSync) {
											boolean isFound = false;
											int i = 0;
											
											while (!isFound && i < mPabAllContactSync.size()) {
												if (mPabAllContactSync.get(i).isBuddy()){
													if (!mPabAllContactSync.get(i).isSubscribed()){
														initSubscription(mPabAllContactSync.get(i));
														isFound = true;
													}
												}															
												i++;
											}	
										}											
									}
								}
							}								
						}
						errorMessage = null;
					} catch (GenbandException aException) {
						errorMessage = aException.getMessage();
						Log.e(LOG_TAG, "Removing data is failed. " + errorMessage);
					}

					Threading.executeOnMainThread(new Runnable() {

						@Override
						public void run() {

							if(errorMessage != null){
								fireOnDisplayMessage(Utils.getResourceString("tSaveContactErrorTitle"), errorMessage);
								errorMessage = null;
							}
							
							synchronized (mDeprecatedFriends) {
								friendsContactListUpdated(null, null, deprecatedFriends);
							}
							
							fireOnFriendsContactListUpdated();
						}
					});
				}

			};

			Thread thread = new Thread(runnable);
			thread.start();
		}
	}

	@Override
	public void subscribeFriendList() {
		// With an empty friend list this returns early, so the presence watcher wake-up at the end
		// is skipped too.
		if (mFriendsAll == null || mFriendsAll.size() < 1)
			return;
		synchronized (this) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// While this flag is set, onPresenceStatusChanged still patches the lists but
					// skips observer notifications, which avoids one UI refresh per presence
					// answer during the batch.
					mPreventRefresh = true;
					// copy it for thread safeness
					List<GenbandContactDataObject> fullList = new ArrayList<>();
					// The batch iterates a snapshot taken when the worker starts, so later
					// replacements of mFriendsAll on the main thread do not affect this loop.
					fullList.addAll(mFriendsAll);
					int subscribeCounter = 0;
					for (GenbandContactDataObject curObj : fullList) {
						// The counter counts every entry, including skipped ones. The half-second
						// pause happens only after an attempted subscription at a position that is
						// a multiple of 5. For example, positions 5 and 10 pause only if
						// initSubscription returned true there.
						++subscribeCounter;
						if (curObj.getType() == GenbandContactDataObject.ContactType.eXmpp) {
							// ignore all server XMPP contacts
							continue;
						}
						if (!curObj.isBuddy()) {// friends that have SIP addresses
							continue;
						}
						if (curObj.isSubscribed()) {
							continue;
						}
						// initSubscription returns false on the presence-list path too, after
						// marking the buddy subscribed, so that case also reaches the warning
						// branch.
						if (initSubscription(curObj)) {
							if (subscribeCounter % 5 == 0) {
								// pause for half a second
								try {
									Thread.sleep(500);
								} catch (Exception e) {

								}
							}
						} else {
							Log.w(LOG_TAG, "Failed to subscribe friend: " + curObj.getName());
						}
					}
					// cleanup
					fullList.clear();
					mPreventRefresh = false;
					Log.d(LOG_TAG, "Done subscribe");
				}
			};
			Thread thread = new Thread(runnable);
			thread.start();
		}
		// Set on the calling thread right away, while the background batch may still be running.
		mAllFriendsUnsubscribedInBackground = false;
		// Wake up Presence Watcher subscription
		for (Account account : mAccountsCtrl.getAccountsWithEnabledPWA()) {
			mPresenceWatcherSubs.initPresenceWatcherSubscription(account.getNickname(), account.getUserName(),
					account.getDomain());
		}
	}

	@Override
	public void unsubscribeFriendList(boolean force) {
		if (mFriendsAll == null || mFriendsAll.size() < 1)
			return;
		boolean useSip = true;
		// useSip starts true and turns false for good at the first friend whose account has a
		// non-blank presence list URI. Once it is false, no further account lookups are done.
		for (GenbandContactDataObject curObj : mFriendsAll) {
			if (useSip) {
				Account account = null;
				try {
					account = getGenbandAccount(curObj.getAccountId());
				} catch (GenbandException ex) {
					Log.w(LOG_TAG, ex.getMessage());
				}
				if (account != null) {
					String plUri = account.getStr(EAccSetting.GenbandPresenceListUri);
					if (plUri != null && !plUri.trim().equals("")) {
						useSip = false;
					}
				}
			}
			if (curObj.isSubscribed()) {
				// force is passed as removeInvites. With a presence list account, that keeps the
				// buddy's presence object instead of clearing it.
				endSubscription(curObj, force);
			}
		}
		mAllFriendsUnsubscribedInBackground = true;
		if (!useSip) {
			// If any friend's account uses a presence list, the list subscription is stopped once,
			// with all-null arguments, after the per-friend loop.
			mSIPImManager.stopPresenceListSubscription(null, null, null, null);
		}
		// Stop Presence Watcher subscription
		if (mPresenceWatcherSubs != null) {
			mPresenceWatcherSubs.stopPresenceWatcherSubscription();
		}
	}

	@Override
	public boolean getAllFriendsUnsubscribedInBackground() {
		return mAllFriendsUnsubscribedInBackground;
	}

	
	// For reloading of buddy list in case of changes  
	@Override
	public void reloadBuddyList() {
		// The worker sets the flag and the posted main-thread step clears it. A call made while
		// the flag is set does nothing.
		if (!mReloadBuddyListThreadrunning) {
			// Load buddies in a background thread
			Runnable runnable = new Runnable() {
				// Placeholders
				List<GenbandContactDataObject> newbuddies = new ArrayList<GenbandContactDataObject>();
				List<GenbandContactDataObject> newbuddiesOnline = new ArrayList<GenbandContactDataObject>();

				@Override
				public void run() {
					mReloadBuddyListThreadrunning = true;
					// Load buddys
					List<Account> allAccounts = mAccountsCtrl.getAccounts();
					for(Account acc : allAccounts) {
						reloadBuddyList(acc, newbuddies, newbuddiesOnline);
					}
					
					// Now update lists
					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							mReloadBuddyListThreadrunning = false;
							// Update All buddies
							mFriendsAll.removeAll(mLocalBuddiesAll);
							mFriendsAll.addAll(newbuddies);
							Collections.sort(mFriendsAll);	
							mLocalBuddiesAll = newbuddies;
							// Update Online buddies
							mFriendsOnline.removeAll(mLocalBuddiesOnline);
							mFriendsOnline.addAll(newbuddiesOnline);
							Log.d(LOG_TAG, "Updating mFriendsOnline list. Depricated " + 
														mLocalBuddiesOnline.size() + ", new added " + newbuddiesOnline.size());
							Collections.sort(mFriendsOnline);
							mLocalBuddiesOnline = newbuddiesOnline;
							
							// Debugging info
						    Log.d(LOG_TAG, "Online Buddies list changed. Current count: " + newbuddiesOnline.size());
						    updateFriendsSearched();
							fireOnFriendsContactListUpdated();
						}
					});
				}
			};
			Thread thread = new Thread(runnable);
			thread.start();		
		}
	}
	
	@Override
	public void reSortFriends() {
	}
	
	@Override
	public void cleanFriendList() {
		mFriendsAll.clear();
		mFriendsOnline.clear();
		mFriendsSearchString = "";
		mFriendsSearchedAll.clear();
		mFriendsSearchedOnline.clear();
		mLocalBuddiesOnline.clear();
		mLocalBuddiesAll.clear();
		// Buddies are removed from the buddy controller by account id and primary contact before
		// mPabAll is cleared, because this loop reads its entries.
		for (GenbandContactDataObject pabCntct : mPabAll) {
			mBuddyCtrl.removeBuddy(pabCntct.getAccountId(), pabCntct.getPrimaryContact());
		}
		// Done with removing buddies, now we can cleanup PAB contacts
		mPabAll.clear();
		synchronized (mPabAllContactSync) {// loadFriendContactData uses it
			mPabAllContactSync.clear();
		}

		mPabFriendsInitialised = false;
		// The counter is reset without unsubscribing. The callers in this class end subscriptions
		// before calling this method.
		presenceSubscriptionsCounter = 0;
		firstLoadingFriendsStatus = FirstLoadingFriendsStatusType.eUninitialised;

		// Send Notification
		fireOnFriendsContactListUpdated();
	}
	
	@Override
	public String getFriendsSearchString() {
		return mFriendsSearchString;
	}

	@Override
	public void setFriendsSearchString(String filter) {
		// A null or empty filter leaves the searched lists empty, and getList then serves the
		// unfiltered lists.
		mFriendsSearchString = filter;
		updateFriendsSearched();
	}

	//------------------------------------------------------------------------------------------
	// Directory
	//------------------------------------------------------------------------------------------	
	
	@Override
	public int getDirectoryListSize() throws GenbandException {
		// mDirectorySearchData is replaced by a worker thread when a search completes. Each call
		// reads whichever list the field holds at that moment.
		return mDirectorySearchData.size();
	}
	
	@Override
	public GenbandContactDataObject getDirectoryContactItem(int pos) throws GenbandException {
		return mDirectorySearchData.get(pos);
	} 
	
	/**
	 * Returns null when there are no results, and throws GenbandException when results exist but
	 * none has that name.
	 */
	public GenbandContactDataObject getDirectoryContact(String key) throws GenbandException {
		return getDirectoryContactByKey(key);
	} 
	
	@Override
	public void setDirectorySearchString(final String searchText) {
		// The string is stored before the search starts, so both the worker and the posted step
		// can tell whether a newer search has replaced this one.
		mDirectorySearchString = searchText;
		
		if(searchText != null && !searchText.equals("")){
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					
					try {
						loadDirectoryContactData(searchText);
						errorMessage = null;
						
					} catch (GenbandException aException) {
						errorMessage = aException.getMessage();
						// A failure with no message falls back to a generic resource string. The
						// message is not shown here; callers fetch it through
						// getAndEraseErrorMessage.
						errorMessage = (errorMessage == null || errorMessage.isEmpty()) ? Utils.getResourceString("tDirectorySearchError") : errorMessage;
						Log.e(LOG_TAG, "Directory search has failed.", aException);
					}
					
					Threading.executeOnMainThread(new Runnable() {

						@Override
						public void run() {
							/* Send notification only if the search string has not 
							 * changed meanwhile, i.e. the result returned by search 
							 * corresponds to the current search string.
							 */
							if(TextUtils.equals(mDirectorySearchString, searchText)){
								fireOnDirectoryContactListUpdated();
							}						
						}
					});
				}

			};

			Thread thread = new Thread(runnable);
			thread.start();
		}else{
			// An empty or null search clears the results on the calling thread and notifies
			// observers at once.
			mDirectorySearchData = new ArrayList<>();			
			fireOnDirectoryContactListUpdated();
		}
	}

	public int removeNonPabContactsByAddress(String key, String aAccountId) throws GenbandException {
		// Returns 0 without searching or removing anything.
		return 0;
	}
	
	
	@Override
	public boolean isFirstLoadingFriends() {
		// True only while the first loader started by onAddressBookChanged has not yet run its
		// main-thread completion.
		return (firstLoadingFriendsStatus == FirstLoadingFriendsStatusType.eInProgress);
	}

	@Override
	public boolean areFriendsLoaded() {

		return mPabFriendsInitialised;
	}

	@Override
	public String getAndEraseErrorMessage() {
		// Reading the message also clears it, so each message is handed out at most once.
		String result = errorMessage;
		errorMessage = null;
		return result;
	}

	
	//------------------------------------------------------------------------------------------
	// IProvisioningCtrlObserver EVENTS

	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState state) {
		// On login, the personal address book flag is read from the primary account. If the
		// account is missing, the trace is printed and the flag keeps its previous value.
		this.provisioningLoginState = state;
		
		if(state == EProvisioningLoginState.LoggedIn) {
			try {
				mFriendsEnabled = getGenbandAccount(null).getBool(EAccSetting.GenbandAccEnablePersonalAddressBook);
			} catch (GenbandException e) {
				e.printStackTrace();
			}
		}
	}


	//------------------------------------------------------------------------------------------
	// IBuddyCtrlObserver EVENTS

	@Override
	public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aEBuddyFilterType) {
	}

	@Override
	public void onBuddyListUpdated() {
		// Any buddy list change triggers a full reload on a background thread.
		reloadBuddyList();
	}

	@Override
	public void onBuddyPresenceChanged(Presence aPresence) {
		Log.d(LOG_TAG, "onBuddyPresenceChanged status: address:" + aPresence.getAddress() + " status:"
				+ aPresence.getStatus().toString());
		boolean isChanged = false;
		// Try to find address in mLocalBuddiesOnline 
		if (aPresence.isStatusOffline()) {
			// try to find in online list 
			for(GenbandContactDataObject item : mLocalBuddiesOnline) {
				if (item.getPrimaryContact() != null && item.getPrimaryContact().equals(aPresence.getAddress())) {
					// Breaking right after the removal is required, because continuing a for-each
					// loop over a list modified this way would throw
					// ConcurrentModificationException.
					mLocalBuddiesOnline.remove(item);
					mFriendsOnline.remove(item);
					isChanged = true;
					break;
				}
			}
		} else {
			boolean isFound = false;
			// Try to find a wanted entry in online list
			for (GenbandContactDataObject item : mLocalBuddiesOnline) {
				if (item.getPrimaryContact() != null && item.getPrimaryContact().equals(aPresence.getAddress())) {
					isFound = true;
					break;
				}
			}			
			// If not found in online list just add it
			if (!isFound) {
				// try to find in all list 
				for (GenbandContactDataObject item : mLocalBuddiesAll) {
					if (item.getPrimaryContact() != null && item.getPrimaryContact().equals(aPresence.getAddress())) {
						mLocalBuddiesOnline.add(item);
						mFriendsOnline.add(item);
						Collections.sort(mFriendsOnline);
						isFound = true;
						isChanged = true;
						break;
					}
				}
				// If still not found
				if (!isFound) {
					// And account available
					if (mAccountsCtrl != null && mAccountsCtrl.getAccount(aPresence.getAccountId()) != null) {
						// get buddy info
						IBuddy buddy = mBuddyCtrl.getBuddy(aPresence.getAddress(), aPresence.getAccountId());
						if (buddy != null) {
							GenbandContactDataObject dataObject = null;
							// The conversion depends on the account type, so the buddy is cast to
							// the matching SIP or XMPP class.
							if (mAccountsCtrl.getAccount(aPresence.getAccountId()).getType() == EAccountType.Sip)
								dataObject = GenbandContactDataConversion.getDataObject((SipBuddy) buddy);
							else if (mAccountsCtrl.getAccount(aPresence.getAccountId()).getType() == EAccountType.Xmpp) {
								dataObject = GenbandContactDataConversion.getDataObject((XmppBuddy) buddy);
							}

							mLocalBuddiesOnline.add(dataObject);
							mFriendsOnline.add(dataObject);
							mFriendsAll.add(dataObject);
							mLocalBuddiesAll.add(dataObject);
							
							Collections.sort(mFriendsOnline);
							Collections.sort(mFriendsAll);

							isChanged = true;
						}
					}
				}
					
			}
		}

		// Send the notification if needed
		if (isChanged){
			fireOnFriendsContactListUpdated();
		}
	}

	@Override
	public void onSettingsChanged(Set<ESetting> aUpdatedSettings) {
		
		// Any settings change re-reads the personal address book flag and the certificate setting
		// from the primary account. A missing account leaves both values unchanged.
		try {
			Account account = getGenbandAccount(null);
			mFriendsEnabled = account.getBool(EAccSetting.GenbandAccEnablePersonalAddressBook);
			ignoreSopiCertVerify = account.getBool(EAccSetting.GenbandAccIgnoreSopiCertVerify);
		} catch (GenbandException e) {
			e.printStackTrace();
		}		
		
		// With the personal address book disabled, subscriptions are ended first, because
		// cleanFriendList clears mPabAll and zeroes the subscription counter.
		if(!mFriendsEnabled){
			unsubscribePabFromFriendList();
			cleanFriendList();
		}
		
		// Observers are notified after every settings change, even when no list changed.
		fireOnFriendsContactListUpdated();
	}


	//------------------------------------------------------------------------------------------
	// IAccountsCtrlObserver EVENTS

	@Override
	public void onVpnConnectionFailed(int code, String message) {
		// no implement
	}

	@Override
	public void onProvisioningError(ProvisioningError error) {
		// no implement
	}

	@Override
	public void onPrimaryAccountChanged(Account aNewAccount) {
		// no implement
	}

	@Override
	public void onAccountChangedDeletedOrAdded(Account aAccount) {
		// no implement
	}

	@Override
	public void onAccountStatusChanged(Account aAccount, EAccountStatus aStatus, int aSipCode, String aReason) {
		 
		try {
			// Only the primary account is handled. Any exception in this method is caught and
			// logged.
			if(mAccountsCtrl.isPrimaryAccount(aAccount)) {
				if ((aStatus == EAccountStatus.Registered) && (provisioningLoginState == EProvisioningLoginState.LoggedIn)) {
					if (aAccount.getType() == EAccountType.Sip) {
						Log.d(LOG_TAG, "Account registered!");
						
						// A fresh registration clears the backing list and the initialised flag,
						// so the next onAddressBookChanged takes the first-load path. The display
						// lists are not cleared here.
						synchronized (mPabAllContactSync) {
							mPabAllContactSync.clear();
						}
						mPabFriendsInitialised = false;
						firstLoadingFriendsStatus = FirstLoadingFriendsStatusType.eUninitialised;
						ignoreSopiCertVerify = aAccount.getBool(EAccSetting.GenbandAccIgnoreSopiCertVerify);
					}
				} else if ((aStatus == EAccountStatus.Disabled) || (aStatus == EAccountStatus.Unregistered)) {					
					// Friends of this account are unsubscribed before cleanFriendList drops all
					// lists and zeroes the counter.
					unsubscribeFromFriendList(aAccount);	
					// clear all friends which added by GENBAND Controller then send callback to GUI
					cleanFriendList();
				}
			}
			
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage());
		}
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail aVoiceMail) {
		// no implement
	}

	
	//------------------------------------------------------------------------------------------
	// IPresenceCtrlObserver EVENTS
	
	/**
	 * Notifies of status changes for presence list subscriptions 
	 * @param acc
	 * @param aRemoteAddress
	 * @param aNewPresenceStatus
	 * @param aNote
	 */
	@Override
	public void onPresenceStatusChanged(Account acc, String aRemoteAddress, Presence.EPresenceStatus aNewPresenceStatus, String aNote) {		
		
		Log.d(LOG_TAG, "onPresenceStatusChanged entered. aRemoteAddress is " + aRemoteAddress +". aNewPresenceStatus is "+ aNewPresenceStatus);
		
		if (acc == null) {
			return;
		}
		
		List<GenbandContactDataObject> friendsChanged = new ArrayList<>();
		
		// Backing entries are tried first. If none matches the address for this account, display
		// entries in mFriendsAll are used instead, which also covers local buddies.
		List<GenbandContactDataObject> items = getPabContactByAddress(aRemoteAddress, acc.getNickname());
		if(items.size() == 0) {
			items = getContactByAddress(aRemoteAddress, acc.getNickname());
		}
		
		for(GenbandContactDataObject item : items) {
			if (item != null) {
				if(item.isBuddy()){
					
					if (item.isBuddy() && item.getPresence() != null){
						Log.d(LOG_TAG, "dataObject presence is " + item.getPresence().getStatus().toString());
						// Only a real status change counts, and the status is written in place.
						// For example, a buddy already shown as eOffline that gets eOffline again
						// is skipped.
						if(!item.getPresence().getStatus().equals(aNewPresenceStatus)){
							item.getPresence().setStatus(aNewPresenceStatus);
							friendsChanged.add(item);
						}
					}else{
						Log.d(LOG_TAG, "dataObject  is not Buddy or its presence status is null!");
					}
				}
			}
		}
		Log.d(LOG_TAG, "onPresenceStatusChanged finished. Modified " + friendsChanged.size()+ " elements!");
		
		if(friendsChanged.isEmpty()){
			return;
		}
		
		// The changed entries are copied into the display entries with the same name, which also
		// moves them in or out of mFriendsOnline. The lists are patched even when the notification
		// is skipped.
		friendsContactListUpdated(null, friendsChanged, null);
		if(!mPreventRefresh) {
			fireOnFriendsContactListUpdated();
		} else {
			Log.d(LOG_TAG, "Skipping UI update.");
		}
	}

	@Override
	public void onSubscriptionRequest() {
		// no implement
	}

	@Override
	public void onSubscriptionStartResult(int statusCode) { 
		// no implement
	}

	@Override
	public void onSubscriptionStopResult(int statusCode) {
		// no implement
	}

	//------------------------------------------------------------------------------------------
	// ISopiAddrBookCtrlObserver EVENTS
	
	/**
	 * Called by SopiAddrBookSubsClient
	 */
	@Override
	public void onAddressBookChanged(int aTypeId, final String aAccountId) {
		
		// aTypeId is not used. Events are ignored while the personal address book is disabled.
		if (!mFriendsEnabled){
			return;
		}	
		
		// Setting this first makes a subscription batch still running from an earlier load stop at
		// its next item.
		mBatchSubscribeToStop = true;		
		
		synchronized (this) { 
			// Only one loader runs at a time. An event that arrives while one is running starts
			// nothing and is not queued.
			if (runningLoadingFriendsContactDataThread == null) {				
				if (firstLoadingFriendsStatus == FirstLoadingFriendsStatusType.eUninitialised) {
					
					firstLoadingFriendsStatus = FirstLoadingFriendsStatusType.eInProgress;
				} 	
				Runnable runnable = new Runnable() {	
					@Override
					public void run() {
						
						try {
							// If the account is missing, the load returns quietly and leaves the
							// stop flag set, so no subscription batch follows. A thrown error also
							// leaves it set and shows a toast.
							loadFriendContactData(aAccountId);
						} catch (GenbandException aException) {
							Threading.executeOnMainThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(mContext, Utils.getResourceString("tReloadGenbandAddressBookFailed"), Toast.LENGTH_LONG).show();
								}
							});
						}
						Threading.executeOnMainThread(new Runnable() {
							@Override
							public void run() {	
								// The thread reference is cleared in this posted step, before the
								// subscription batch below has finished. A new event can then
								// start a loader whose stop flag ends the old batch early.
								runningLoadingFriendsContactDataThread = null;
								// Update progress flag
								if (firstLoadingFriendsStatus == FirstLoadingFriendsStatusType.eInProgress) {
									firstLoadingFriendsStatus = FirstLoadingFriendsStatusType.eFinished;
								}
								// The first completed loader builds the lists from scratch, even
								// when its load threw. Later loaders apply the diff lists that
								// loadFriendContactData filled.
								if (!mPabFriendsInitialised) {
									mPabFriendsInitialised = true;
									friendContactListInitialised();
								} else {
									friendsContactListUpdated(mNewFriendsLoaded, mModifiedLoaded, mDeprecatedFriendsLoaded);
								}
								fireOnFriendsContactListUpdated();
							}
						});
						if (!mBatchSubscribeToStop) {
							// A local copy is used because a newer load can replace
							// mFriendsToSubscribe while this batch runs.
							HashSet<GenbandContactDataObject> friendsToSubscribe = mFriendsToSubscribe;
							if (friendsToSubscribe != null && friendsToSubscribe.size() > 0) {
								Log.d(LOG_TAG, "Number of friends to subscribe: " + friendsToSubscribe.size());
								mPreventRefresh = true;
								int subscribeCounter = 0;
								for (GenbandContactDataObject curObj : friendsToSubscribe) {
									++subscribeCounter;
									// The stop flag is checked before every item, so a newer load
									// interrupts the batch between two subscriptions.
									if (mBatchSubscribeToStop) {
										break;
									}
									if (initSubscription(curObj)) {
										if (subscribeCounter % 5 == 0) {
											// pause for half a second
											try {
												Thread.sleep(500);
											} catch (Exception e) {

											}
										}
									} else {
										Log.w(LOG_TAG, "Failed to subscribe friend: " + curObj.getName());
									}
								}
								mPreventRefresh = false;
								// The queue is cleared only if no newer load has replaced it in
								// the meantime.
								if (mFriendsToSubscribe == friendsToSubscribe) {
									mFriendsToSubscribe = null;
								}
								Log.d(LOG_TAG, "Done subscribe");
							}
						}
						// We are subcrising for all buddies
						mAllFriendsUnsubscribedInBackground = false;
					}
				};

				runningLoadingFriendsContactDataThread = new Thread(runnable);
				runningLoadingFriendsContactDataThread.start();
			}
		}
	}	 

	
	//------------------------------------------------------------------------------------------
	// Buddy list
	//------------------------------------------------------------------------------------------
	
	/**
	 * Retrieves directory contact by the given name as a key
	 * 
	 * @param key
	 * @return
	 * @throws GenbandException
	 */
	private GenbandContactDataObject getDirectoryContactByKey(String key) throws GenbandException{
		
		// The monitor used below belongs to the list object held at entry. Every entry must have a
		// non-null name, since equals is called on it.
		GenbandContactDataObject itemFound = null;
		boolean isFound = false;
		
		if(mDirectorySearchData == null || mDirectorySearchData.isEmpty()){
			return null; 
		}
		
		synchronized (mDirectorySearchData) {
			// iterate the list and find it
			int i = 0;
			
			while (!isFound && i < mDirectorySearchData.size()) {
				itemFound = mDirectorySearchData.get(i);
				
				if (itemFound.getName().equals(key)) {
					isFound = true;
				}	
				
				i++;
			}		
		} 
	
		if(!isFound){
			throw new GenbandException("Directory contact with nick name " + key + " is not found.");
		} 
		
		return itemFound;
	}
	
	/**
	 * Adds to target the source items whose names are not present in target.  
	 * 
	 * @param target
	 * @param source
	 */
	private void addOnlyDifferentlyItems(List<GenbandContactDataObject> target, List<GenbandContactDataObject> source) {

		List<GenbandContactDataObject> toAdd =  new ArrayList<GenbandContactDataObject>();
		
		Iterator<GenbandContactDataObject> sourceIter = source.iterator();

		while (sourceIter.hasNext()) {
			GenbandContactDataObject oneSourceItem = sourceIter.next();
			// check whether the target already contains an item with the same name
			Iterator<GenbandContactDataObject> targetIter = target.iterator();
			boolean findInTarget = false;
			while (targetIter.hasNext() && !findInTarget) {
				GenbandContactDataObject oneTargetItem = targetIter.next();
				if (oneSourceItem.getName().equals(oneTargetItem.getName())) {  
					findInTarget = true;
				}				
			} 
			
			if(!findInTarget){
				toAdd.add(oneSourceItem);
			}
			
		}
        
		target.addAll(toAdd);
	}

	/**
	 * Loads directory contact list
	 * @param searchText
	 * @throws GenbandException 
	 */
	private void loadDirectoryContactData(String searchText) throws GenbandException {
		// Runs three directory searches (by name, phone number and user name) for the primary
		// account and merges them into the first result, dropping later results whose names
		// already appear there.
		List<GenbandContactDataObject> gdOData = null;
		Account account = getGenbandAccount(null);	
		
		if(!TextUtils.isEmpty(searchText)) {	
			Log.i(LOG_TAG, "SearchDirectory: " + account.getUserName() + "@" + account.getDomain() + " " +account.getStr(EAccSetting.GenbandAccSopiServer));
			// search by name
			gdOData = AddressBookSopiClient.searchGABByNameRange(account.getUserName() +"@"+account.getDomain(),
																 account.getPassword(),
																 account.getStr(EAccSetting.GenbandAccSopiServer),
																 searchText,
																 httpUserAgent,
																 ignoreSopiCertVerify,
																 account.getNickname());
			// search by phone number
			List<GenbandContactDataObject> gdOData2 = AddressBookSopiClient.searchGABByPhoneNumberRange(account.getUserName()+ "@"+account.getDomain(), 
																				 						account.getPassword(), 
																				 						account.getStr(EAccSetting.GenbandAccSopiServer),
																				 						searchText,
																				 						httpUserAgent,																				 						
																				 						ignoreSopiCertVerify,
																				 						account.getNickname() );
			// add and validate for no duplicates (by names only)
			addOnlyDifferentlyItems(gdOData, gdOData2);
			// search by user name
			gdOData2 = AddressBookSopiClient.searchGABByUserNameRange(account.getUserName()+"@"+account.getDomain(), 
																	  account.getPassword(),
																	  account.getStr(EAccSetting.GenbandAccSopiServer),
																	  searchText,
																	  httpUserAgent,																	  
																	  ignoreSopiCertVerify,
																	  account.getNickname() );
			// add and validate for no duplicates (by names only)
			addOnlyDifferentlyItems(gdOData, gdOData2);
		} else {
			Log.w(LOG_TAG, " Search text doesn't exist or is empty!");
		}
		
		// Results are stored, sorted, only if the search string is still the one this search was
		// made for. A superseded search leaves the current data alone.
		if(TextUtils.equals(mDirectorySearchString, searchText)){
			Collections.sort(gdOData);
			mDirectorySearchData = gdOData;
		}
	}
	
	//------------------------------------------------------------------------------------------
	// Private API
	//------------------------------------------------------------------------------------------

	private void cleanFriendSearchData() {
		mFriendsSearchedAll.clear();
		mFriendsSearchedOnline.clear();
	}

	private boolean isMatchingSearchedFilter(GenbandContactDataObject aDataObject) {
		// Matches if filter part of firstName OR lastName OR userName
		return ((aDataObject.getFirstName() != null && aDataObject.getFirstName().toLowerCase().contains(mFriendsSearchString.toLowerCase()) || 
				(aDataObject.getLastName() != null && aDataObject.getLastName().toLowerCase().contains(mFriendsSearchString.toLowerCase())) ||
				(aDataObject.getName() != null && aDataObject.getName().toLowerCase().contains(mFriendsSearchString.toLowerCase()))));
	}
	
	private void updateFriendsSearched() {
		// Rebuilds both searched lists from mFriendsAll. The online subset holds matches whose
		// presence is set and not offline. It must be re-run after every change to mFriendsAll,
		// which the update paths here do.
		cleanFriendSearchData();
		
		if(mFriendsSearchString == null || mFriendsSearchString.equals("")){
			return;
		}
		// Go through all buddys from Pab and Buddy contact lists and 
		// leave only those which matches filter
		for (GenbandContactDataObject buddy : mFriendsAll) {
			if (isMatchingSearchedFilter(buddy)) {
				mFriendsSearchedAll.add(buddy);
				if (buddy.getPresence() != null && !buddy.getPresence().isStatusOffline()) {
					mFriendsSearchedOnline.add(buddy);
				}
			}
		}
	}
	
	private void unsubscribePabFromFriendList(){
		if (mPabAll == null || mPabAll.size() < 1)
			return;
		// Walks the display copies in mPabAll rather than the backing list.
		for (GenbandContactDataObject curObj : mPabAll) {
			if (curObj.isSubscribed()) {
				endSubscription(curObj, false);
			}
		}
	}
	
	private void unsubscribeFromFriendList(Account account){
		if (mFriendsAll == null || mFriendsAll.size() < 1)
			return;
		for (GenbandContactDataObject curObj : mFriendsAll) {
			// Each friend's account id must be non-null, since equals is called on it.
			if (curObj.getAccountId().equals(account.getNickname())) {
				if (curObj.isBuddy() && curObj.isSubscribed()) {
					endSubscription(curObj, false);
				}
			}
		} 
	} 
	
	/**
	 * Returns an empty list when nothing matches. An entry's primary contact may be null.
	 */
	private List<GenbandContactDataObject> getPabContactByAddress(String aAddress, String aAccountId){
		List<GenbandContactDataObject> itemFound = null;		
		if (mPabAllContactSync == null) {
			return null;
		} else {
			itemFound = new ArrayList<>();
			// Iterates under the list's own monitor, because loader and editing threads replace
			// the list's contents.
			synchronized (mPabAllContactSync) {
				Iterator<GenbandContactDataObject> itr = mPabAllContactSync.iterator();
				while (itr.hasNext()) {
					GenbandContactDataObject dataObject = itr.next();
					if (TextUtils.equals(dataObject.getPrimaryContact(), aAddress)
							&& dataObject.getAccountId().equals(aAccountId)) {
						itemFound.add(dataObject);
					}
				} 
			}
		}
		return itemFound;
	} 
	
	/**
	 * Same search as the public getContact, but over the backing list and under its monitor. A
	 * null aAccountId never matches.
	 */
	private GenbandContactDataObject getPabContact(String aName, String aAccountId) { 
		GenbandContactDataObject itemFound = null;
		boolean isFound = false;
		
		if(mPabAllContactSync == null || mPabAllContactSync.isEmpty()) {
			return null;		
		}
		
		synchronized (mPabAllContactSync) {
			// iterate the list and find it
			int i = 0;
			
			while (!isFound && i < mPabAllContactSync.size()) {
				itemFound = mPabAllContactSync.get(i);
				
				if (itemFound.getName() != null && itemFound.getName().equals(aName)) {
					if (aAccountId != null) {
						if (itemFound.getAccountId().equals(aAccountId)) {
							isFound = true;
						}
					}
					
				}		
				i++;
			}	
		}
		
		if(!isFound){	
			return null; 
		} 
		return itemFound;
	}  
	
	
	/**
	 * Returns current list based on provided two boolean flags
	 * @param allContacts
	 * @param requiresFiltering
	 * @return
	 */
	private List<GenbandContactDataObject> getList(boolean allContacts, boolean requiresFiltering) {
		List<GenbandContactDataObject> currentList;
		
		// apply search filter if specified
		if (requiresFiltering || mFriendsSearchString == null || mFriendsSearchString.equals("")) {
			currentList = allContacts ? mFriendsAll : mFriendsOnline;
		} else {
			currentList = allContacts ? mFriendsSearchedAll : mFriendsSearchedOnline;
		}
		
		return currentList;
	}
	
	/**
	 * Builds the friend lists from clones of the backing list plus the local buddies of every
	 * account, then sorts them. mFriendsAll and mFriendsOnline get new list objects, while mPabAll
	 * and the local buddy lists are cleared and refilled in place.
	 */
	private void friendContactListInitialised() {

		List<GenbandContactDataObject> friendsAll = new ArrayList<>();// create a new ArrayList
		List<GenbandContactDataObject> friendsOnline = new ArrayList<>();// create a new ArrayList
		
		// PAB All friends
		mPabAll.clear();
		cloneList(mPabAll);	// Take a copy

		// Get only online entries
		for (GenbandContactDataObject curObj : mPabAll) {
			// A PAB entry counts as online only if it is a buddy with a presence that is not
			// offline.
			if (curObj.isBuddy() && curObj.getPresence() != null && !curObj.getPresence().isStatusOffline()) {
				friendsOnline.add(curObj);
			}
		}
		// Add PAB
		friendsAll.addAll(mPabAll);
		
		
		// Add local Buddies
		mLocalBuddiesAll.clear();
		mLocalBuddiesOnline.clear();
		List<Account> allAccounts = mAccountsCtrl.getAccounts();
		for(Account acc: allAccounts) {
			reloadBuddyList(acc, mLocalBuddiesAll, mLocalBuddiesOnline);
		}
		friendsAll.addAll(mLocalBuddiesAll);
		Collections.sort(friendsAll);
		mFriendsAll = friendsAll;	
		
		friendsOnline.addAll(mLocalBuddiesOnline);
		Collections.sort(friendsOnline);
		mFriendsOnline = friendsOnline;	
		
		// Just in a case
		updateFriendsSearched();
		Log.d("GenbandContactsCtrlNew", "Frieds list initialised. Size = " + friendsAll.size() + ", online: " + friendsOnline.size());
	}
	
	/**
	 * Applies deletions, then modifications, then additions to the display lists, then re-sorts
	 * and refreshes the search results. Deletions and modifications match mPabAll entries of type
	 * ePab by name, so every display entry with that name is affected.
	 */
	private void friendsContactListUpdated(List<GenbandContactDataObject> newAdded, List<GenbandContactDataObject> modified, List<GenbandContactDataObject> deleted) {
		Log.d("GenbandContactsCtrlNew", "Updating friends list...");
		// Deprecated
		if (deleted != null && !deleted.isEmpty()){
			Log.d("GenbandContactsCtrlNew", "Number of deleted: " + deleted.size());
			// Matches are collected first and removed after the loops, because removing from
			// mPabAll while iterating it would throw.
			List<GenbandContactDataObject> toRemove = new ArrayList<GenbandContactDataObject>();
			
			for (GenbandContactDataObject depr : deleted){						
				for (GenbandContactDataObject front : mPabAll){						
					if (front.getType() == GenbandContactDataObject.ContactType.ePab){	
						if (front.getName().equals(depr.getName())) {
							toRemove.add(front);
							if (front.isBuddy() && front.getPresence() != null && !front.getPresence().isStatusOffline()) {
								Log.d("GenbandContactsCtrlNew", "Removing contact with name " + front.getName() + " from the onlines!  mFriendsOnline.size=" + mFriendsOnline.size());
								mFriendsOnline.remove(front);
							}
						}
					}
				}
			}
			
			if (!toRemove.isEmpty()) {
				mPabAll.removeAll(toRemove);
				mFriendsAll.removeAll(toRemove);
			}	
		}
		
		// Modified
		if (modified != null && !modified.isEmpty()) {
			Log.d("GenbandContactsCtrlNew", "Number of modified: " + modified.size());
			for (GenbandContactDataObject changed : modified) {
				for (GenbandContactDataObject front : mPabAll) {
					if (front.getType() == GenbandContactDataObject.ContactType.ePab) {
						if (front.getName().equals(changed.getName())) {
							// Online membership is decided from the old and new presence before
							// clone overwrites the entry. An online entry leaves mFriendsOnline
							// when the new one is offline, not a buddy, or has no presence. An
							// offline one is added after the copy if the new one is online. Only a
							// front entry that is a buddy with presence is considered.
							boolean needToAddToOnline = false;
							if (front.isBuddy() && front.getPresence() != null) {
								if (!front.getPresence().isStatusOffline()) {
									if (changed.isBuddy() && changed.getPresence() != null) {
										if (changed.getPresence().isStatusOffline()) {
											mFriendsOnline.remove(front);
										}
									} else {
										mFriendsOnline.remove(front);
									}
								} else {
									if (changed.isBuddy() && changed.getPresence() != null) {
										if (!changed.getPresence().isStatusOffline()) {
											needToAddToOnline = true;
										}
									}
								}
							}
							front.clone(changed, true);
							if (needToAddToOnline) {
								Log.d("GenbandContactsCtrlNew", "Adding contact with name " + front.getName()
										+ " to the onlines! mFriendsOnline.size=" + mFriendsOnline.size());
								if (!mFriendsOnline.contains(front))
									mFriendsOnline.add(front);
							}
						}
					}
				}
			}
		}
		
		// New added
		if (newAdded != null && !newAdded.isEmpty()){
			Log.d("GenbandContactsCtrlNew", "Number of newadded: " + newAdded.size());
			for (GenbandContactDataObject added : newAdded){
				// Additions are cloned, so the display lists never hold the caller's or the
				// backing list's objects.
				GenbandContactDataObject newContact = new GenbandContactDataObject();
				newContact.clone(added, true);				
				mPabAll.add(newContact);
				mFriendsAll.add(newContact);
				if (newContact.isBuddy() && newContact.getPresence() != null){
						if (!newContact.getPresence().isStatusOffline()){
							Log.d("GenbandContactsCtrlNew", "Adding contact with name " + newContact.getName() + " to the onlines! mFriendsOnline.size=" + mFriendsOnline.size());
							mFriendsOnline.add(newContact);
						}	
				}
			}	
			
			// Runs only when entries were added. The callers lock mNewFriends around this method
			// for that reason.
			mNewFriends.clear();
		}
		
		Collections.sort(mFriendsOnline);
		Collections.sort(mFriendsAll);
		updateFriendsSearched();
	}
	
	/**
	 * Appends, without clearing, the buddies of one account from the buddy controller, converted
	 * by account type. Buddies with a non-offline presence also go into the online list. Callers
	 * clear or create the lists first.
	 */
	private void reloadBuddyList(Account account, List<GenbandContactDataObject> aBuddyList, 
								 				  List<GenbandContactDataObject> aBuddyOnlineList) {
		Log.d("GenbandContactsCtrlNew", "reloadBuddyList enteres...");
		for(IBuddy friend : mBuddyCtrl.getListOfBuddies()) {
			if(friend.getAccount().equals(account.getNickname())) {
				GenbandContactDataObject dataObject = null;
				if (account.getType() == EAccountType.Sip) {
					dataObject = GenbandContactDataConversion.getDataObject((SipBuddy) friend);
				} else if (account.getType() == EAccountType.Xmpp) {
					dataObject = GenbandContactDataConversion.getDataObject((XmppBuddy) friend);
				}
				aBuddyList.add(dataObject);
				// Take care of online list 
				if (dataObject.getPresence() != null && !dataObject.getPresence().isStatusOffline()) {
					aBuddyOnlineList.add(dataObject);
				}
			}
		}
    }
	
	/**
	 * Appends a new object per backing entry, under the backing list's monitor. The caller clears
	 * the target first.
	 */
	private void cloneList(List<GenbandContactDataObject> aTarget) { 
		synchronized (mPabAllContactSync) {
			for(GenbandContactDataObject item : mPabAllContactSync) {
				GenbandContactDataObject clone = new GenbandContactDataObject();
				clone.clone(item,true);
				aTarget.add(clone);
			}
		}
	}
	
	/**
	 * Returns the first entry in aArray with the given name and account id, or null. A null
	 * aAccountId never matches.
	 */
	private GenbandContactDataObject getContact(String aName, String aAccountId, List<GenbandContactDataObject> aArray) {
		
		GenbandContactDataObject itemFound = null;
		
		if(aArray == null || aArray.isEmpty()) {
			return null; 
		}
		
		// iterate all  list and find it
		for (GenbandContactDataObject curObj : aArray) {
			if (curObj.getName() != null && curObj.getName().equals(aName)) {
				if (aAccountId != null) {
					if (curObj.getAccountId().equals(aAccountId)) {
						itemFound = curObj;
						break;
					} 
				}
			}
		}
		
		return itemFound;
	}	
	
	/**
	 * Notifies listeners with OnFriendsContactListUpdated event
	 */
	private void fireOnFriendsContactListUpdated() {
		// Delivery to observers goes through notifyObserver of the base class, with a calling
		// thread that varies by caller here.
		notifyObserver(new INotificationAction<IGenbandContactCtrlObserver>() {
			@Override
			public void execute(IGenbandContactCtrlObserver aObserver) {
				aObserver.onFriendsContactListUpdated();
			}
		});
	}
	
	/**
	 * Notifies listeners with OnDirectoryContactListUpdated event
	 */
	private void fireOnDirectoryContactListUpdated() {
		notifyObserver(new INotificationAction<IGenbandContactCtrlObserver>() {
			@Override
			public void execute(IGenbandContactCtrlObserver aObserver) {
				aObserver.onDirectoryContactListUpdated();
			}
		});
	}
	
	/**
	 * Notifies listeners with OnDisplayMessage 
	 * @param title
	 * @param message
	 */
	private void fireOnDisplayMessage(final String title, final String message) {
		notifyObserver(new INotificationAction<IGenbandContactCtrlObserver>() {
			@Override
			public void execute(IGenbandContactCtrlObserver aObserver) {
				aObserver.onDisplayMessage(title, message);
			}
		});
	}
	
	/**
	 * A null or empty nickname selects the primary account. An unresolved account raises
	 * GenbandException rather than returning null.
	 */
	private Account getGenbandAccount(String nickName) throws GenbandException {
			
		Account account;
		
		if(TextUtils.isEmpty(nickName)) {
			account = mAccountsCtrl.getPrimaryAccount();
		} else {
			account = mAccountsCtrl.getAccount(nickName);
		}
		
		if(account == null){
			throw new GenbandException("That account does not exist.");
		}
		
		return account;
	}
	
	/**
	 * @param buddy
	 * @return true if a SIP subscribe has been attempted, false otherwise
	 */
	private boolean initSubscription(GenbandContactDataObject buddy){
		boolean ans = false;
		if (buddy.isSubscribed()) {
			Log.d(LOG_TAG, "Already subscribed - " + buddy.getDisplayName());
			return ans;
		}
		Account account;
		try {
			account = getGenbandAccount(buddy.getAccountId());
		} catch (GenbandException ex) {
			Log.w(LOG_TAG, ex.getMessage());
			return ans;
		}

		if (account == null || account.getAccountStatus() != EAccountStatus.Registered) {
			Log.w(LOG_TAG, "initSubscription - account not registered");
			return ans;
		}

		RegistrationManager.getInstance();
		if (!RegistrationManager.isInitialized()) {
			Log.w(LOG_TAG, "initSubscription - stack not initialized");
			return ans;
		}
		
		Log.w(LOG_TAG, "initSubscription - " + account.getStr(EAccSetting.GenbandPresenceListUri));
		//Outsource presence status to presence list subscriber (if available)
		boolean useSip = false;
		// A blank presence list URI selects a per-buddy SIP subscription. Otherwise the presence
		// list supplies the statuses.
		String plUri = account.getStr(EAccSetting.GenbandPresenceListUri);
		if (null == plUri || plUri.trim().equals("")) {
			useSip = true;
		} else {
			PRESENCE_LIST_ENABLED = true;
		}
				
		if (buddy.isBuddy() && !buddy.isSubscribed() && 
			account.getInt(EAccSetting.GenbandAccMaxSubscribers) >  presenceSubscriptionsCounter) { 
			try {
				// A new offline presence is created unless presence-list mode is on and the buddy
				// already has one, so statuses already delivered by the list are not reset.
				if (!PRESENCE_LIST_ENABLED || buddy.getPresence() == null) {
					Presence presence = new Presence(buddy.getPrimaryContact(), account);
					presence.setStatus(Presence.EPresenceStatus.eOffline);
					presence.setNickname(buddy.getDisplayName());
					presence.setSubscription(true);
					buddy.setPresence(presence);
				}
				// Presence list handles the status, no SIP subscription is sent
				if (!useSip) {
					// In presence-list mode the buddy is only marked subscribed. No SIP request is
					// sent, the counter is not increased, and false is returned.
					buddy.setSubscribed(true);
					return ans;
				}
				// A successful Subscribe takes one slot of the limit. A failed one clears the
				// presence and flag, and true is still returned because an attempt was made.
				if(mSIPImManager.Subscribe(account.getNickname(), buddy.getPrimaryContact())) {
					presenceSubscriptionsCounter++;
					buddy.setSubscribed(true);
				} else {
					buddy.setPresence(null);
					buddy.setSubscribed(false);
				}					
				ans = true;
			} catch (Exception ex) {
				Log.w(LOG_TAG, ex.getMessage());
			} 
		} 
		return ans;
	}
	
	/**
	 * Uses the same presence-list test as initSubscription. The presence is cleared (and an online
	 * buddy removed from mFriendsOnline) unless a presence-list account is paired with
	 * removeInvites. The subscribed flag is cleared in every case.
	 */
	private void endSubscription(GenbandContactDataObject buddy, boolean removeInvites) {
		boolean useSip = true;
		Account account = null;
		
		try {
			account = getGenbandAccount(buddy.getAccountId());
		} catch (GenbandException ex) {
			Log.w(LOG_TAG, ex.getMessage());
		}
		
		if (account != null) {
			String plUri = account.getStr(EAccSetting.GenbandPresenceListUri);
			if (plUri != null && !plUri.trim().equals("")) {
				useSip = false;
			}
		}
		
		Log.w(LOG_TAG, "endSubscription - " + useSip);
		if (useSip || !removeInvites) {
			if (buddy.getPresence() != null && !buddy.getPresence().isStatusOffline()) {
				mFriendsOnline.remove(buddy);
			}
			buddy.setPresence(null);
		}
		
		boolean wasSubscribed = buddy.isSubscribed();
		buddy.setSubscribed(false);

		if (useSip) {
			// Only the SIP path unsubscribes. The counter drops only when the buddy had been
			// subscribed and Unsubscribe succeeded. For example, a counter of 4 becomes 3.
			if (mSIPImManager.Unsubscribe(buddy.getPrimaryContact())) {
				if (wasSubscribed) {
					--presenceSubscriptionsCounter;
				}
				Log.d(LOG_TAG, "Unsubscribed : " + buddy.getPrimaryContact());
			}
		}
	}
	
	/**
	 * Passed to every SOPI request. It is false until onSettingsChanged or a primary SIP
	 * registration copies it from the account setting.
	 */
	private boolean ignoreSopiCertVerify; 
	
	/**
	 * Fetches the full address book and sorts it. A first load fills the backing list and queues
	 * every entry for subscription. Later loads diff the stored entries against the fresh ones by
	 * name and account, fill the three loaded lists, queue new and still-unsubscribed buddies, and
	 * then replace the backing list. The stop flag is cleared only when everything succeeds.
	 */
	private void loadFriendContactData(String aAccountId) throws GenbandException {
		Account account;
		try {
			account = getGenbandAccount(aAccountId);
		} catch (GenbandException aException) {
			return;
		}
		mBatchSubscribeToStop = true;
		Log.i(LOG_TAG, "GetAddressBook: " + account.getUserName() + "@" + account.getDomain() + " " +account.getStr(EAccSetting.GenbandAccSopiServer))  ;
		List<GenbandContactDataObject> buddies = AddressBookSopiClient.getAddressBook(account.getUserName() +"@"+account.getDomain(), 
																					  account.getPassword(), 
																					  account.getStr(EAccSetting.GenbandAccSopiServer),
																					  httpUserAgent,
																					  ignoreSopiCertVerify,
																					  account);
		Log.d(LOG_TAG, "Friends contacts loaded. Size: " + buddies.size());
		
		Collections.sort(buddies);
		
		if (mFriendsToSubscribe != null) {
			mFriendsToSubscribe = null;
		}
		// A new queue replaces the old one. A running batch keeps its own reference and compares
		// it before clearing the field.
		mFriendsToSubscribe = new HashSet<GenbandContactDataObject>();

		// First time download 
		if (!mPabFriendsInitialised) {
			synchronized (mPabAllContactSync) {
				Log.d(LOG_TAG, "PabFriends initializing!");
				mPabAllContactSync.clear();

				mPabAllContactSync.addAll(buddies);
				// prepare contacts for subscription
				for (GenbandContactDataObject curObj : mPabAllContactSync) {
					// Every entry is queued. initSubscription later skips the ones that are not
					// buddies.
					if (!mFriendsToSubscribe.contains(curObj))
						mFriendsToSubscribe.add(curObj);
				}
			}

		} else {
		
			mModifiedLoaded.clear();
			mNewFriendsLoaded.clear();
			mDeprecatedFriendsLoaded.clear();
			List<GenbandContactDataObject> pabContactNew = new ArrayList<>();
			
			// Looking for deleted or modified 
			synchronized (mPabAllContactSync) {
				for (GenbandContactDataObject oldElement : mPabAllContactSync) {			
					// Fresh entries are matched by name and account id. For example, old [Ann,
					// Bob] and new [Bob (changed), Cy] give Ann as deprecated, Bob as modified and
					// Cy as new.
					GenbandContactDataObject pElement = getContact(oldElement.getName(), oldElement.getAccountId(), buddies);				
					if (pElement != null) { // Present in new Pab contacts
						if (pElement.isBuddy()) {
							if (!oldElement.isBuddy()) { // was not a buddy
								if (!mFriendsToSubscribe.contains(pElement))
									mFriendsToSubscribe.add(pElement);
							} else { // keep presence, because on the UI it is hooked through presence field 
								pElement.setPresence(oldElement.getPresence());
								// A buddy that is still unsubscribed, for example one a stopped batch did not reach, is queued again.
								if (!oldElement.isSubscribed() && !mFriendsToSubscribe.contains(pElement))
									mFriendsToSubscribe.add(pElement);
							}
						}
						pabContactNew.add(pElement);				
						// A non-zero full comparison marks the fresh object as modified. The
						// presence carried over above is part of that object.
						int mod = pElement.compareFull(oldElement);				
						if (mod != 0) {	
							mModifiedLoaded.add(pElement);				
						}
					} else { // Not present in new Pab contacts
						mDeprecatedFriendsLoaded.add(oldElement);						 			
					}
				}
			}
		
			// Looking for new
			for (GenbandContactDataObject newElement : buddies) {
				// Searching pabContactNew, which holds only the matched fresh entries, leaves the
				// unmatched fresh entries as new.
				GenbandContactDataObject pElement = getContact(newElement.getName(), newElement.getAccountId(), pabContactNew);				
				if (pElement == null) { // Element is new
					mNewFriendsLoaded.add(newElement);
					if (!mFriendsToSubscribe.contains(newElement))
						mFriendsToSubscribe.add(newElement);
				}		
			}
	
			synchronized (mPabAllContactSync) {
				mPabAllContactSync.clear();
				// The backing list now holds the fresh objects, so later edits and presence
				// lookups work on them.
				mPabAllContactSync.addAll(buddies);
			} 
		}
		mBatchSubscribeToStop = false;
	}
	
	@Override
	public void onPresenceWatcherListChanged(int listType, String listUpdateInfo) {
		// no implement
	}

	/**
	 * Returns false without subscribing anything.
	 */
	public boolean subscribeNativeNumbers(Map<Integer, List<PhoneNumber>> contacts) throws GenbandException {
		// no implement
		return false;
	}

	/**
	 * Returns false for every contact id.
	 */
	public boolean isCommunityNumber(int contactId) {
		// no implement
		return false;
	}

	@Override
	public void onBuddyRequestNumberChanged(int aSubscribed, int aNonSubscribed) {
		// no implement
	}
	
	@Override
	public String getPhoneTypeForGenbandFriend(String genbandId, GenbandContactDataObject aGenbandContactDataObject){
		
		String phoneType = "";
		ContactFullInfo aFriendsContactFullInfo = GenbandContactDataConversion.getFriendsContactFullInfo(aGenbandContactDataObject);
		
		ArrayList<PhoneNumber> phones = new ArrayList<>();
		for (PhoneNumber aPhone : aFriendsContactFullInfo.getPhones()) {
			if (aPhone.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber) {
				phones.add(aPhone);
			}
		}
		
		for (PhoneNumber aPhone : aFriendsContactFullInfo
				.getSoftphones()) {
			phones.add(aPhone);
		}
		
		if (!TextUtils.isEmpty(aFriendsContactFullInfo.getSipAddress())) {
			// The SIP address gets subtype 0 so it can be compared like the other numbers.
			PhoneNumber sipAddressPhone = new PhoneNumber();
			sipAddressPhone.setMainType(PhoneNumber.EPhoneNumberType.eSipAddress);
			sipAddressPhone.setSubType(0);
			sipAddressPhone.setNumber(aFriendsContactFullInfo
					.getSipAddress());
			phones.add(sipAddressPhone);
		}
		
		for (int aItem = 0; aItem < phones.size(); aItem++) {
			if (!TextUtils.isEmpty(phones.get(aItem).getNumber()) 
					&& phones.get(aItem).getNumber()
					.equals(genbandId)) {
				phoneType = phones.get(aItem).getSubTypeString();
				break;
			}
		}
		return phoneType;
	}
}
