/*
 * Gives screens one UI-facing entry point to local contacts. Most methods delegate straight to the
 * contacts controller's events interface. saveContactChanges also copies name and photo edits to
 * the matching SIP buddy, and getPresence finds a buddy's presence from the contact's extension.
 * The class observes the contacts controller between construction and onUiCtrlShutDown and relays
 * contact list changed, contacts loaded and contact deleted callbacks to its own observers through
 * notifyObserver. It also holds state that screens share: the contact being shown or edited, and
 * the edit screen type.
 */
package com.lanvino.voip.uicontroller.contact.local;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.local.ContactDataPhoneNumberPair;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.contact.ContactsEditScreen;
import com.lanvino.voip.uicontroller.IUIBaseType;

import java.util.ArrayList;
import java.util.Collection;

public class ContactsUICtrl
		extends SpecUICtrl<IContactsUICtrlObserver, IContactsUICtrlEvents, IContactsUICtrlEvents.EContactsUIState>
		implements IContactsCtrlObserver, IUIBaseType.Contacts, IContactsUICtrlEvents {
	private IController mController;
	private IContactsCtrlEvents mContactsCtrl;
	private IBuddyCtrlEvents mBuddyCtrl;
	private Context mContext;

	private ContactFullInfo mContact;
	private int mNewPersonID = -1;
	private boolean mDirectAdding = false;
	/**
	 * Static, so each new instance overwrites the label for every instance.
	 */
	private static String mExtensionLabel = null;
	private String mPhoneNumberFromCallLog = null;
	private boolean mForceIntercept = false;
	/**
	 * Stays Regular until setContactType is called.
	 */
	private ContactsEditScreen.ContactEditScreenType mContactType = ContactsEditScreen.ContactEditScreenType.Regular;
	
	
	public ContactsUICtrl(IController controller, String extensionLabel) {
		super();
		mController = controller;

		// The events interfaces of the contacts and buddy controllers are fetched once here and
		// reused by every later call.
		mContactsCtrl = mController.getContactsCtrl().getEvents();
		mBuddyCtrl = mController.getBuddyCtrl().getEvents();
		mController.getContactsCtrl().getObservable().attachObserver(this);
		mContext = mController.getContext();

		mExtensionLabel = extensionLabel;

		mNewPersonID = -1;
		mDirectAdding = false;
	}
	
	
	@Override
	public IContactsUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> rc) {
	}

	@Override
	public void onUiCtrlShutDown() {
		mController.getContactsCtrl().getObservable().detachObserver(this);
	}
	
	@Override
	public void setContactForScreens(ContactFullInfo contact){
		mContact = contact;
	}
	@Override
	public ContactFullInfo getContactForScreens(){
		// Lazily creates an empty ContactFullInfo, so callers never receive null; that instance is
		// reused until setContactForScreens replaces it.
		if(mContact == null){
			mContact = new ContactFullInfo();
		}
		return mContact;
	}
	// ////////////////////////
	// Observer Implementation
	// ////////////////////////
	
	@Override
	public void onContactListChanged() {
		fireOnContactListChanged();
	}
	
	// ////////////////////////
	// UI API
	// ////////////////////////
	@Override
	public final boolean getForceIntercept() {
		Log.d("ContactsUICtrl", "getForceIntercept - " + mForceIntercept);
		return mForceIntercept;
	}

	@Override
	public boolean searchContactActivity(Activity activity) {
		Log.d("ContactsUICtrl", "searchContactActivity()");
		// Returns true whatever the activity does with the search request.
		activity.onSearchRequested();
		return true;
	}

	@Override
	public ContactData getContactByNumber(String phoneNumber) {
		return mContactsCtrl.getContactByNumber(phoneNumber);
	}
	
	@Override
	public ContactData getCachedContactData(int contactId) {
		return mContactsCtrl.getCachedContactById(contactId);
	}

	@Override
	public boolean saveContactChanges(ContactFullInfo contactToModify, ContactFullInfo changedDetail) {

		ContactFullInfo temp = contactToModify;

		// A null target is replaced with a fresh, empty ContactFullInfo, so the save still runs
		// instead of failing.
		if (temp == null)
			temp = new ContactFullInfo();
		boolean saveChanges = temp.saveContactData(changedDetail);

		// Buddy sync and the background refresh run only when the save reports success.
		if (saveChanges) {
			// update BUDDY
			if (changedDetail.containsExtension()) {
				// The buddy is found by the changed detail's extension with domain plus its
				// account id; if no buddy matches, syncing is skipped.
				IBuddy buddy = mBuddyCtrl.getBuddy(changedDetail.getExtensionWithDomain(), changedDetail.getAccountId());
				if (buddy != null) {
					// The name is written to both the buddy and its presence nickname, and only
					// when it differs from the buddy's current name.
					if (!changedDetail.getDisplayName().equals(buddy.getDisplayName())) {
						buddy.setDisplayName(changedDetail.getDisplayName());
						buddy.getPresence().setNickname((changedDetail.getDisplayName()));
					}
					// The photo is pushed to presence only when the detail marks it as changed.
					if (changedDetail.isPhotoChanged()) {
						buddy.getPresence().setImage(changedDetail.getPhoto());
					}
				}
			}
			// Refreshes the controller's contact data so the saved changes show up in lists.
			mContactsCtrl.updateContactsInBackground();
		}
		return saveChanges;
	}
	
	@Override
	public ContactFullInfo getFullContactData(int contactId) {
		ContactData contactData = mContactsCtrl.getContactById(contactId);
		// Wraps the controller's ContactData in a new ContactFullInfo; an unknown id yields null.
		return contactData != null ? new ContactFullInfo(contactData) : null;
	}

	@Override
	public String getDisplayName(int contactId) {
		return mContactsCtrl.getContactNameById(contactId);
	}

	@Override
	public boolean isNumberExistingInContacts(String mNumber) {
		// Any id above -1 counts as found; for example, an id of 0 returns true and -1 returns
		// false.
		return mContactsCtrl.getContactID(mNumber) > -1;
	}
	
	@Override
	public int getContactIDByNumber(String mNumber){
		return mContactsCtrl.getContactID(mNumber);
	}
	
	@Override
	public boolean deleteContact(int id) {
	    return mContactsCtrl.deleteContactById(id);
	}

	@Override
	public int getNumberOfContactsByPhoneNumber(String phoneNumber) {
		return mContactsCtrl.getNumberOfContactsByPhoneNumber(phoneNumber);
	}
	
	@Override
	public Presence getPresence(int contactId) {
		// A null result means the contact has no extension, so no presence is looked up.
		String exDomain = mContactsCtrl.getExtensionAndDomainForUser(contactId);

		if (exDomain != null) {
			IBuddyCtrlEvents bEvents = mController.getBuddyCtrl().getEvents();
			// The lookup passes no account. Only a SipBuddy's presence is returned; other buddy
			// types and missing buddies give null.
			IBuddy buddy = bEvents.getBuddy(exDomain, null);
			if (buddy != null && buddy instanceof SipBuddy)
				return buddy.getPresence();
		}
		return null;
	}

	// ////////////////////////
	// Fire Api
	// ////////////////////////
	private void fireOnContactListChanged() {
		// Wraps the callback in an INotificationAction and passes it to notifyObserver; the two
		// fire methods below follow the same pattern.
		notifyObserver(new INotificationAction<IContactsUICtrlObserver>() {
			public void execute(IContactsUICtrlObserver observer) {
				observer.onContactListChanged();
			}
		});
	}
	
	private void fireOnContactsLoaded() {
		notifyObserver(new INotificationAction<IContactsUICtrlObserver>() {
			public void execute(IContactsUICtrlObserver observer) {
				observer.onContactsLoaded();
			}
		});
	}
	
	private void fireOnContactDeleted() {
		notifyObserver(new INotificationAction<IContactsUICtrlObserver>() {
		    public void execute(IContactsUICtrlObserver observer) {
		        observer.onContactDeleted();
		    }
		});
	}

    @Override
    public boolean isCursorLoaded() {
        return mContactsCtrl.isCursorLoaded();
    }
    
    @Override
    public void setCursorLoaded(boolean isLoaded) {
        mContactsCtrl.setCursorLoaded(isLoaded);
    }

    @Override
    public void updateContactsInBackground() {
        mContactsCtrl.updateContactsInBackground();
    }


    @Override
    public void onContactsLoaded() {
        fireOnContactsLoaded();
    }

	/**
	 * Phone number list updates are ignored and not relayed to UI observers.
	 */
	@Override
	public void onPhoneNumberListUpdated() {
	}

	@Override
	@SuppressWarnings("unchecked")
	public Collection<ContactData> getContacts() {
		// An unchecked cast: the elements are assumed to be ContactData, and a wrong element type
		// would only fail when an element is read.
		return (Collection<ContactData>) mContactsCtrl.getContacts();
	}

	@Override
	public void requestContactsUpdate(Cursor displayCursor) {
		mContactsCtrl.requestContactsUpdate(displayCursor);
	}

	@Override
	public Cursor getExistingCursor() {
		return mContactsCtrl.getExistingCursor();
	}

	@Override
	public boolean areAllContactSentToUI() {
		return mContactsCtrl.areAllContactsSentToUI();
	}

	@Override
	public void setFilterText(String filterText) {
		mContactsCtrl.setFilterText(filterText);
	}

	@Override
	public void setAllContactSentToUI(boolean allSent) {
		mContactsCtrl.setAllContactsSentToUI(allSent);
	}
	
	@Override
	public String getFilterText() {
		return mContactsCtrl.getFilterText();
	}
	
	@Override
	public void resortList() {
		mContactsCtrl.resortList();
	}
	
    @Override
    public void loadPhotos(int from) {
        mContactsCtrl.loadPhotos(from);
    }
    
    @Override
	public void loadPhotos(int from, boolean configChange) {
		mContactsCtrl.loadPhotos(from, configChange);
	}

    @Override
    public ArrayList<ContactDataPhoneNumberPair> getPhoneNumbersForContact(int contactId) {
        return mContactsCtrl.getPhoneNumbersForContact(contactId);
    }
    
    @Override
    public ArrayList<ContactDataPhoneNumberPair> getFormattedPhoneNumbersForContact(int contactId) {
        return mContactsCtrl.getFormattedPhoneNumbersForContact(contactId);
    }
    
    @Override
    public String getFormattedPhoneNumberForDataId(long dataId) {
        return mContactsCtrl.getFormattedPhoneNumberForDataId(dataId);
    }

    /**
     * The offset is passed through unchanged, so paging through results is left to the controller.
     */
    @Override
    public ArrayList<ContactDataPhoneNumberPair> searchPhoneNumbers(String phoneNumber, int offset) {
        return mContactsCtrl.searchPhoneNumbers(phoneNumber, offset);
    }
    
    @Override
    public PhoneNumber getDefaultPhoneNumberForContact(ContactFullInfo detail) {
        return mContactsCtrl.getDefaultPhoneNumberForContact(detail);
    }
    
    @Override
    public int[] searchContacts(String query) {
        return mContactsCtrl.searchContacts(query);
    }
    
    @Override
    public boolean isUpdateInProgress() {
        return mContactsCtrl.isUpdateInProgress();
    }

    @Override
    public void onContactDeleted() {
        fireOnContactDeleted();
    }
    
    @Override
    public void setContactType(ContactsEditScreen.ContactEditScreenType type) {
    	mContactType = type;
    }
    
    @Override
    public ContactsEditScreen.ContactEditScreenType getContactType(){
    	return mContactType;
    }
    

}
