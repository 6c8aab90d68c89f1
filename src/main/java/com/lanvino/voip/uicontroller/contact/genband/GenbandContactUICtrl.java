/*
 * Forwards friends-list, directory and address-book requests from the UI to the Genband contact
 * controller's events interface, and relays that controller's list-update callbacks to
 * IGenbandContactUICtrlObserver listeners. The constructor registers this object on the
 * controller's observable and onUiCtrlShutDown detaches it. The one piece of state managed here is
 * the directory-search flag: setDirectorySearchString raises it and onDirectoryContactListUpdated
 * clears it, so isOngoingSearch reports whether a directory result is still awaited. Controller
 * errors surface as GenbandException from the query methods, or as onDisplayMessage callbacks
 * routed to the status bar.
 */
package com.lanvino.voip.uicontroller.contact.genband;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlObserver;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.UIController;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;

import java.util.List;
import java.util.Map;

public class GenbandContactUICtrl extends SpecUICtrl<IGenbandContactUICtrlObserver, IGenbandContactUICtrlEvents, IGenbandContactUICtrlEvents.EGenbandContactUIState>
							             implements IGenbandContactCtrlObserver, IContactsCtrlObserver, IUIBaseType.GenbandContact,
							                        IGenbandContactUICtrlEvents {
	
	/**
	 * True between setDirectorySearchString and the next onDirectoryContactListUpdated; it stays
	 * true if that callback never arrives.
	 */
	private boolean mSearchingStatus = false;
	Map<Integer, Map<String, Boolean>> mUsExt = null; //current active User-Extension
	private IRealCtrlBase<IControllerObserver, IController> mCtrl;
	private  IController mController;
	private IUIController      mUIController;
	private IGenbandContactUICtrlObserver.ECommunityFindStatus mCommFindStaus;
	private IGenbandContactCtrlEvents mGenbandContactCtrlEvents;
	
	public GenbandContactUICtrl(UIController controller, IRealCtrlBase<IControllerObserver, IController> ctrl) {
		mCtrl = ctrl;
		// ctrl must also be an IController, or this cast throws ClassCastException.
		mController = (IController) mCtrl;
		mUIController = controller;
		mState = IGenbandContactUICtrlEvents.EGenbandContactUIState.eDefault;
		mCommFindStaus = IGenbandContactUICtrlObserver.ECommunityFindStatus.eNotStarted;
		// Registration happens before the events reference is cached, and it is removed in
		// onUiCtrlShutDown.
		mController.getGenbandContactCtrl().getObservable().attachObserver(this);
		mGenbandContactCtrlEvents = mController.getGenbandContactCtrl().getEvents();
	}

	@Override
	public IGenbandContactUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mController.getGenbandContactCtrl().getObservable().detachObserver(this);
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> arg0) {
	}

	@Override
	public GenbandContactDataObject getContactItem(int number, boolean favorites, boolean fullDetails) throws GenbandException {
		return mGenbandContactCtrlEvents.getContactItem(number, favorites, fullDetails);
	}
	
	@Override
	public GenbandContactDataObject getContactItem(int number, boolean favorites) throws GenbandException {
		// Short form of the three-argument getContactItem with fullDetails false, the same default
		// that the one-argument getListSize uses.
		return mGenbandContactCtrlEvents.getContactItem(number, favorites, false);
	}

	@Override
	public int getListSize(boolean favorites) throws GenbandException {
		//false - for full list of contacts
		return mGenbandContactCtrlEvents.getListSize(favorites, false);
	}
	
	@Override
	public int getListSize(boolean favorites, boolean fullDetails) throws GenbandException {
		return mGenbandContactCtrlEvents.getListSize(favorites, fullDetails);
	}
	
	@Override
	public void reSortFriends() {
		mGenbandContactCtrlEvents.reSortFriends();
	}
	
	@Override
	public GenbandContactDataObject getDirectoryContactItem(int number) throws GenbandException {
		return mGenbandContactCtrlEvents.getDirectoryContactItem(number);
	}

	@Override
	public int getDirectoryListSize() throws GenbandException {
		return mGenbandContactCtrlEvents.getDirectoryListSize();
	}
	
	@Override
	public String getFriendsSearchString() {
		return mGenbandContactCtrlEvents.getFriendsSearchString();
	}

	@Override
	public void setFriendsSearchString(String aString) {
		mGenbandContactCtrlEvents.setFriendsSearchString(aString);
	}
	
	@Override
	public void reloadBuddyList() {
		mGenbandContactCtrlEvents.reloadBuddyList();
	}
	
	@Override
	public void setDirectorySearchString(String aString) {
		// The flag is raised before delegating, so that if the controller reports the directory
		// update during this call, onDirectoryContactListUpdated still leaves it false.
		mSearchingStatus = true;
		mGenbandContactCtrlEvents.setDirectorySearchString(aString);
	}

	@Override
	public void addAddressBookEntry(GenbandContactDataObject aItemToAdd) throws GenbandException {
		mGenbandContactCtrlEvents.addAddressBookEntry(aItemToAdd);
	}

	@Override
	public void modifyAddressBookEntryService(String uid, GenbandContactDataObject aItemMod) throws GenbandException {
		mGenbandContactCtrlEvents.modifyAddressBookEntryService(uid, aItemMod);
	}
	
	@Override
	public void deleteAddressBookEntryService(GenbandContactDataObject aItemMod) throws GenbandException {
		mGenbandContactCtrlEvents.deleteAddressBookEntryService(aItemMod);
	}

	@Override
	public GenbandContactDataObject getContact(String aNumberOrAddress, String aSipDomain) {
		return mGenbandContactCtrlEvents.getContact(aNumberOrAddress, aSipDomain);
	}

	@Override
	public List<GenbandContactDataObject> getContactByAddress(String aNumberOrAddress, String aSipDomain) {
		return mGenbandContactCtrlEvents.getContactByAddress(aNumberOrAddress, aSipDomain);
	}	
	
	/**
	 * Both fire methods wrap a no-argument observer callback in an INotificationAction for the
	 * inherited notifyObserver.
	 */
	private void fireOnFriendsContactListUpdated() {
		notifyObserver(new INotificationAction<IGenbandContactUICtrlObserver>() {
			public void execute(IGenbandContactUICtrlObserver aObserver) {
				aObserver.onFriendsContactListUpdated();
			}
		});
	}
	
	private void fireOnDirectoryContactListUpdated() {
		notifyObserver(new INotificationAction<IGenbandContactUICtrlObserver>() {
			public void execute(IGenbandContactUICtrlObserver aObserver) {
				aObserver.onDirectoryContactListUpdated();
			}
		});
	}
	/**
	 * Friends-list updates are relayed unchanged; unlike directory updates, they do not touch
	 * mSearchingStatus.
	 */
	@Override
	public void onFriendsContactListUpdated() {
		fireOnFriendsContactListUpdated();
	}

	@Override
	public void onDirectoryContactListUpdated() {
		// The flag is cleared before notifying, so observers calling isOngoingSearch from their
		// callback already see false.
		mSearchingStatus = false;
		fireOnDirectoryContactListUpdated();
	}
	
	
	@Override
	public boolean isOngoingSearch() {
		return mSearchingStatus;
	}

	@Override
	public String getAndEraseErrorMessage() {
		return mGenbandContactCtrlEvents.getAndEraseErrorMessage();
	}

	/**
	 * Empty callbacks like this one drop the event; nothing is forwarded to UI observers.
	 */
	@Override
	public void onContactListChanged() {
	}

	@Override
	public void onContactsLoaded() {
	}

	@Override
	public boolean isFirstLoadingFriends() {
		return mGenbandContactCtrlEvents.isFirstLoadingFriends();
	}

	@Override
	public boolean isFriendContact(String aNumber, String aDomain) {
		// A contact counts as a friend when the address-and-phone lookup returns a non-null,
		// non-empty list: null or an empty list gives false, and one match gives true.
		List<GenbandContactDataObject> aContacts = mGenbandContactCtrlEvents.getContactByAddressAndPhone(aNumber, aDomain);
		return ((aContacts != null) && !aContacts.isEmpty());
	}

	@Override
	public void onPhoneNumberListUpdated() {
	}

	@Override
	public void onDisplayMessage(String title, String message) {
		// Every controller message is shown as a status-bar error message in OTHER_CATEGORY,
		// whatever its content.
		mUIController.getStatusBarUICBase().getUICtrlEvents().sendNewErrorMsg(title, message, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY);
		
	}

	@Override
	public void onContactDeleted() {
	}

	@Override
	public List<GenbandContactDataObject> getContactByNumber(String aContactNumber, String aAccountName) {
		// Uses the same lookup as isFriendContact, with aAccountName as its second argument, and
		// returns the list as it comes, which may be null.
		return mGenbandContactCtrlEvents.getContactByAddressAndPhone(aContactNumber, aAccountName);
	}
}
