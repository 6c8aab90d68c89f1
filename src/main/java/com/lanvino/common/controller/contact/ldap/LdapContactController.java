/*
 * Keeps LDAP friend lists and the latest directory search result, and tells observers on the main
 * thread when either changes. setDirectorySearchString runs one search at a time on a worker
 * thread through LdapManager and sorts the result. It then swaps the result into
 * mDirectorySearchData, which the index-based getters read. Friend getters pick one of four lists
 * through getData, by showOffline and friendsSearchString. Failures on worker threads are kept in
 * errorMessage, which getAndEraseErrorMessage hands out once.
 */
package com.lanvino.common.controller.contact.ldap;

import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.suainterface.ISopiAddrBookCtrlObserver;
import com.lanvino.common.suainterface.LdapManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.ldap.LdapException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class LdapContactController extends RCtrlBase<ILdapContactCtrlObserver, ILdapContactCtrlEvents>
implements
    ILdapContactCtrlEvents,
    IPresenceCtrlObserver,
    ISettingsObserver,
    ISopiAddrBookCtrlObserver
{
    static final String LOG_TAG = LdapContactController.class.getSimpleName();

    /**
     * Synchronized wrappers, because worker threads (addAddressBookEntry, loadContactData) change
     * these lists while callers read them by index.
     */
    private List<LdapContactDataObject> mFriendsAllContact = Collections.synchronizedList(new ArrayList<LdapContactDataObject>());
    private List<LdapContactDataObject> mFriendsOnlineContact = Collections.synchronizedList(new ArrayList<LdapContactDataObject>());

    /**
     * getData returns these instead of the two lists above while friendsSearchString is non-empty.
     */
    private List<LdapContactDataObject> mFriendsAllSearchData = Collections.synchronizedList(new ArrayList<LdapContactDataObject>());
    private List<LdapContactDataObject> mFriendsOnlineSearchData = Collections.synchronizedList(new ArrayList<LdapContactDataObject>());

    /**
     * Never changed in place by a search: loadDirectoryContactData builds a new sorted list and
     * assigns it in one step, so a reader sees either the old or the new result.
     */
    private List<LdapContactDataObject> mDirectorySearchData = new ArrayList<LdapContactDataObject>();
    
    /**
     * Null and "" both make getData choose the unfiltered friend lists.
     */
    private String friendsSearchString = null;

    private IController mController;
	private ISettingsCtrlActions mSettingsCtrl;
	
    // Error message data-status
    private String errorMessage = null;
    
    /**
     * Non-null while a friend reload runs; onAddressBookChanged starts no second reload while it
     * is set.
     */
    Thread runningLoadingFriendsContactDataThread = null;
    /**
     * While false, onAddressBookChanged ignores every address book change.
     */
    private boolean friendsListEnabled = false;
    /**
     * Only one directory search runs at a time. Requests that arrive during it only record the
     * newest string in mReSearchString and set mRestartSearch. The running worker picks these up,
     * or the search end does when they came after the worker's last check.
     */
    private boolean mIsSearching = false;
    private boolean mRestartSearch = false;
    private String  mReSearchString = null;

    /**
     * mSettingsCtrl must be assigned before attachObserver is called on it, and it is later handed
     * to LdapManager.getInstance for each directory search.
     */
    public LdapContactController(IController controller) {
        mController = controller;

        mSettingsCtrl = (ISettingsCtrlActions)mController.getSettingsCtrl().getEvents();
        mController.getPresenceCtrl().getObservable().attachObserver(this);
        mSettingsCtrl.attachObserver(this, new ESettingGroup[]{ESettingGroup.GenbandData});
    }

    @Override
    public void shutDown() throws Throwable {
    }

	@Override
	public ILdapContactCtrlEvents getEvents() {
		return this;
	}

	@Override
	public LdapContactDataObject getContact(String nickName) throws LdapException {
		return getContactByKey(nickName);
	} 

	/**
	 * pos indexes the list that getData picks, so it must be below getListSize for the same
	 * showOffline value, or List.get throws.
	 */
	public LdapContactDataObject getContactItem(int pos, boolean showOffline) throws LdapException {
    	List<LdapContactDataObject> data = getData(showOffline);
        return data.get(pos);
    }

    public int getListSize(boolean showOffline) throws LdapException {

    	if (mFriendsAllContact == null)
    		return 0;

    	List<LdapContactDataObject> data = getData(showOffline);
        return data.size();
    }

    /**
     * Order comes from LdapContactDataObject.compareTo, which reads the contact sort-order setting
     * at each comparison.
     */
    public void reSortFriends() {
		if(mFriendsAllContact != null) {
        	Collections.sort(mFriendsAllContact);
        }
		if(mFriendsOnlineContact != null) {
			Collections.sort(mFriendsOnlineContact);    	
		}
    }

    @Override
	public int getDirectoryListSize() throws LdapException {
		return mDirectorySearchData.size();
	}

	@Override
	public LdapContactDataObject getDirectoryContactItem(int pos) throws LdapException {
		return mDirectorySearchData.get(pos);
    }

	public LdapContactDataObject getDirectoryContact(String nickName) throws LdapException{
		return  getDirectoryContactByKey(nickName);
	}

	/**
	 * Null or "" clears the result at once and notifies. Any other string starts a worker unless
	 * one is running, in which case only the newest string is kept. Example: "a" is searching when
	 * "ab" and then "abc" arrive; "ab" is overwritten, so only "a" and then "abc" are searched.
	 */
	@Override
	public void setDirectorySearchString(final String searchString) {
		
		Log.d(LOG_TAG, "setDirectorySearchString " + searchString);
		
		if (mIsSearching == false) {
			
			if(searchString == null || searchString.equals("")) {
				mDirectorySearchData = new ArrayList<LdapContactDataObject>();
				fireOnDirectoryContactListUpdated();
			}
			else {
				// Search for entry in server on different thread.
				mIsSearching = true;
				synchronized (this) {
					Runnable runnable = new Runnable() {
			        	public void run() {
							try {
								mIsSearching = true;
								// search for entry in directory server
								loadDirectoryContactData(searchString);
								errorMessage = null;
								
								// repeat with the latest string requested while searching
								while (mRestartSearch) {
									// Cleared before each search, so a request that arrives during
									// this pass makes the loop run once more.
									mRestartSearch = false;
									loadDirectoryContactData(mReSearchString);
									errorMessage = null;
								}
							} catch (Exception e) {
								errorMessage = "Directory searching has failed.";															
								Log.e(LOG_TAG, errorMessage + " " + e.getMessage());
							}
							Threading.executeOnMainThread(new Runnable() {
								@Override
								public void run() {
									// mIsSearching is cleared only here, after the last search, so
									// requests keep being queued until this step runs.
									mIsSearching = false;
									fireOnDirectoryContactListUpdated();
									// a string requested after the worker's last check is searched now
									if (mRestartSearch) {
										mRestartSearch = false;
										// Starts a fresh search cycle; if the queued string is
										// empty, this call clears the result instead.
										setDirectorySearchString(mReSearchString);
									}
								}
							});
			        	}
			        };
			        Thread thread = new Thread(runnable);
			        thread.start();
				}
			}
		}
		else {
			
			mRestartSearch = true;
			mReSearchString = searchString;
			Log.d(LOG_TAG, "new search started before last one finished");
		}
	}
	
	/**
	 * Loads directory search results from the LDAP server into the local data holder.
	 * @throws LdapException
	 */
	private void loadDirectoryContactData(String nameStartsWith) throws LdapException { 		
		
		// An empty string makes no server call, and the result is then an empty list.
		Log.d(LOG_TAG, "loadDirectoryContactData " + nameStartsWith);
		List<LdapContactDataObject> contactDataList = new ArrayList<LdapContactDataObject>();
		
		if (!TextUtils.isEmpty(nameStartsWith)) {
			contactDataList = LdapManager.getInstance(mController, mSettingsCtrl).search(nameStartsWith);
		} else {
			Log.w(LOG_TAG, " Search text doesn't exist or is empty!");
		}

		Collections.sort(contactDataList);

		// Sorting finishes before this assignment, so readers never see an unsorted result.
		mDirectorySearchData = contactDataList;
	}
	
	/**
	 * Applies added and removed friends to the local friend lists and re-sorts them.
	 * @throws LdapException
	 */
	private void loadContactData() throws LdapException {
		// Removals go to both friend lists, but additions go only to the all-friends list, and
		// only that list is sorted again.
		Log.d(LOG_TAG, "loadContactData");

		List<LdapContactDataObject> newFriendsAllContact = new ArrayList<LdapContactDataObject>();
		List<LdapContactDataObject> friendsForRemove = new ArrayList<LdapContactDataObject>();

		if((friendsForRemove != null) && (friendsForRemove.size() > 0)) {
			mFriendsAllContact.removeAll(friendsForRemove);
			mFriendsOnlineContact.removeAll(friendsForRemove);
		}

		if((newFriendsAllContact != null) && (newFriendsAllContact.size() > 0)) {
			mFriendsAllContact.addAll(newFriendsAllContact);
		}

		Collections.sort(mFriendsAllContact);
	}
	
	public void addAddressBookEntry(final LdapContactDataObject dataObject) throws LdapException {
		// The entry is completed, added and sorted on a new thread, and observers are told on the
		// main thread even when that fails.
		Log.d(LOG_TAG, "addAddressBookEntry ");
		// Add entry to local data object in worker thread
		synchronized (this) {
			Runnable runnable = new Runnable() {
	        	public void run() {	        		
					try {
						
						
						// If name is empty, compose name from first/last name
						if(dataObject.getName() == null || dataObject.getName().equals("")) {
							String firstName = dataObject.getFirstName();
							String lastName = dataObject.getLastName();
							// Example: first "Ann", last null gives "Ann " and then, after trim,
							// "Ann"; both null give "".
							String name = ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
							dataObject.setName(name);
						}
						
						// If primary contact is empty, show next sensible choice
						if(dataObject.getPrimaryContact() == null || dataObject.getPrimaryContact().equals("")) {
							// The fallback order is mobile, then business, then home phone; only
							// null is skipped, so an empty mobile string is still taken.
							if(dataObject.getMobile() != null) {
								dataObject.setPrimaryContact(dataObject.getMobile());
							}
							else if(dataObject.getBusinessPhoneNumber() != null) {
								dataObject.setPrimaryContact(dataObject.getBusinessPhoneNumber());
							}
							else if(dataObject.getHomePhoneNumber() != null) {
								dataObject.setPrimaryContact(dataObject.getHomePhoneNumber());
							}
						}
						
							
						// add entry to local data object
						mFriendsAllContact.add(dataObject);
						Collections.sort(mFriendsAllContact);
						
						errorMessage = null;
						
						
					} catch (Exception e) {
						errorMessage = "Adding data is failed. " + e.getMessage();
					}

					Threading.executeOnMainThread(new Runnable() {
						@Override
						public void run() {
							fireOnFriendsContactListUpdated();
						}
					});
	        	}
	        };
	        Thread thread = new Thread(runnable);
	        thread.start();
		}		
	}

	public void modifyAddressBookEntryService(String entryId, LdapContactDataObject dataObject) throws LdapException {
		Log.d(LOG_TAG, "modifyAddressBookEntryService ");
	}

	public void deleteAddressBookEntryService(String entryId) throws LdapException {
		Log.d(LOG_TAG, "deleteAddressBookEntryService ");
	}
    
    /**
     * Method returns the directory search result whose name equals nickName.
     * If more than one matches, the first of them is returned.
     * @param nickName
     * @return found contact or null
     */
	private LdapContactDataObject getContactByKey(String nickName) {
		
		// A null nickName never matches, since String.equals(null) is false, so the result is then
		// null.
		Log.d(LOG_TAG, "getContactByKey " + nickName);

		LdapContactDataObject dataObject = null;
		boolean isFound = false;
		
		for (int i = 0; !isFound && i < mDirectorySearchData.size(); i++) {
			LdapContactDataObject tmpDataObject = mDirectorySearchData.get(i);
			if (tmpDataObject.getName() != null && tmpDataObject.getName().equals(nickName)) {
				dataObject = tmpDataObject;
				isFound = true;
			}
		}
		if (isFound) {
			return dataObject;
		}
		else {
			return null;
		}		
	}

	
	/**
	 * Method returns friend contacts matching the specified phoneNo.
     * @param phoneNo
     * @return
     * @throws LdapException
     */

	public List<LdapContactDataObject> getContactByAddress(String phoneNo) throws LdapException{
		Log.d(LOG_TAG, "getContactByAddress " + phoneNo);

		if(mFriendsAllContact == null) {
			return null;
        }

		List<LdapContactDataObject> result = new ArrayList<LdapContactDataObject>();
			
		return result;
	}
		
	/**
     * Method returns the directory search result whose name equals nickName.
     * If more than one matches, the first of them is returned.
     * @param nickName
     * @return
     * @throws LdapException
     */
    private LdapContactDataObject getDirectoryContactByKey(String nickName) throws LdapException {
    	LdapContactDataObject dataObject = null;
    	boolean isFound = false;
		Log.d(LOG_TAG, "getDirectoryContactByKey " + nickName);
    	
    	if (mDirectorySearchData != null && !mDirectorySearchData.isEmpty()) {
    	
	    	for (int i = 0; !isFound && i < mDirectorySearchData.size(); i++) {
	    		LdapContactDataObject tmpDataObject = mDirectorySearchData.get(i);
	    		if (tmpDataObject.getName() != null && tmpDataObject.getName().equals(nickName)) {
	    			dataObject = tmpDataObject;
	    			isFound = true;
	    		}
	    	} 
	    	
	        if (!isFound) {
	            throw new LdapException("Directory contact with nick name " + nickName + " is not found.");
	        }
    	}
    	
    	return dataObject;
    }

    private List<LdapContactDataObject> getData(boolean showOffline) {
    	Log.d(LOG_TAG, "getData ");
        // Example: friendsSearchString "jo" with showOffline false gives mFriendsOnlineSearchData;
        // null with showOffline true gives mFriendsAllContact.
        List<LdapContactDataObject> data = 
             (friendsSearchString != null && !friendsSearchString.equals(""))
            ? (showOffline ? mFriendsAllSearchData : mFriendsOnlineSearchData)
            : (showOffline ? mFriendsAllContact: mFriendsOnlineContact);
        
        return data;
    }

    /**
     * The callers in this class post this to the main thread first, so observers are called there.
     */
    private void fireOnFriendsContactListUpdated() {
        notifyObserver(new INotificationAction<ILdapContactCtrlObserver>()  {
            public void execute(ILdapContactCtrlObserver observer)
            {
                observer.onFriendsContactListUpdated();
            }
        });
    }

    private void fireOnDirectoryContactListUpdated() {
        notifyObserver(new INotificationAction<ILdapContactCtrlObserver>()  {
            public void execute(ILdapContactCtrlObserver observer)
            {
                observer.onDirectoryContactListUpdated();
            }
        });
    }
    
    /**
	 * Reloads the friend lists on a worker thread when the address book changes.
	 */
	@Override
	public void onAddressBookChanged(int updateType, String contactId)
    {
		
		// updateType and contactId are not used: any change reloads the whole list, and a change
		// that arrives while a reload runs is dropped, not queued.
		if(friendsListEnabled == true) {
		
			synchronized (this) {
			if (runningLoadingFriendsContactDataThread == null) {
	    		Runnable runThis = new Runnable() {
	        		public void run() {
						try {
							loadContactData();				
						} catch (LdapException e) {
							Log.e(LOG_TAG, "Reload Genband address book is failed.", e);
						}
						Threading.executeOnMainThread(new Runnable() {
						    @Override
						    public void run() {
						    	fireOnFriendsContactListUpdated();
						    	// Cleared on the main thread after observers are told, so changes
						    	// that arrive before this point start no new reload.
						    	runningLoadingFriendsContactDataThread = null;
						    }
						});
	        		}
	        	};
	        	runningLoadingFriendsContactDataThread = new Thread(runThis);
	        	runningLoadingFriendsContactDataThread.start();
			}
			}
			
		}
    }

    @Override
	public void onSubscriptionStartResult(int result) {}

	@Override
	public void onSubscriptionStopResult(int result) {}

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {
        mController.getPresenceCtrl().getObservable().detachObserver(this);
    }

	@Override
	public void onPresenceStatusChanged(Account account, String szEventPackage, Presence.EPresenceStatus status,String szRPIDStatusNote) {
	}

    public void reloadBuddyList() {}

    @Override
    public void onSettingsChanged(Set<ESetting> changeSet) {}

    /**
     * Each failure message is returned once; later calls give null until another worker fails.
     */
    @Override
    public String getAndEraseErrorMessage() {
        String errorMsg = errorMessage;
        errorMessage = null;
        return errorMsg;
    }

}
