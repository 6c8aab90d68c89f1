/*
 * Declares the operations screens use on the local contacts UI controller. These cover contact
 * lookup by number or id, saving, deleting, presence, list cursor and filter state, photo loading,
 * phone number search and the edit screen type. ContactsUICtrl implements it and forwards most
 * calls to the contacts controller.
 */
package com.lanvino.voip.uicontroller.contact.local;

import android.app.Activity;
import android.database.Cursor;

import com.lanvino.common.controller.contact.local.ContactDataPhoneNumberPair;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.voip.ui.contact.ContactsEditScreen;

import java.util.ArrayList;
import java.util.Collection;

public interface IContactsUICtrlEvents extends IUICtrlEvents {
	/**
	 * Declares no constants, so this controller defines no UI states of its own.
	 */
	public enum EContactsUIState implements IUIStateEnum {
	}


	/**
	 * Paired with getContactForScreens so several screens can share one contact object.
	 */
	void setContactForScreens(ContactFullInfo contact);
	ContactFullInfo getContactForScreens();
	
	boolean getForceIntercept();

	boolean searchContactActivity(Activity act);

	ContactData getContactByNumber(String phoneNumber);
	
	ContactData getCachedContactData(int contactId);

	boolean saveContactChanges(ContactFullInfo contactToModify, ContactFullInfo changedDetail);

	ContactFullInfo getFullContactData(int contactId);

	String getDisplayName(int contactId);

	/**
	 * Answers the same lookup as getContactIDByNumber, reduced to whether the id is above -1.
	 */
	boolean isNumberExistingInContacts(String mNumber);
	
	int getContactIDByNumber(String mNumber);
	
	boolean deleteContact(int id);

	int getNumberOfContactsByPhoneNumber(String phoneNumber);

	Presence getPresence(int contactId);
	
	/**
	 * Together with setCursorLoaded, this reads and writes a loaded flag kept by the contacts
	 * controller.
	 */
	boolean isCursorLoaded();
	
  void setCursorLoaded(boolean isLoaded);
  
  /**
   * Together with setAllContactSentToUI, this reads and writes a flag kept by the contacts
   * controller.
   */
  boolean areAllContactSentToUI();

	void setAllContactSentToUI(boolean allSent);

	void setFilterText(String filterText);

	String getFilterText();

	Collection<ContactData> getContacts();

	Cursor getExistingCursor();

	void requestContactsUpdate(Cursor displayCursor);
	
	void updateContactsInBackground();
	
	void resortList();

    /**
     * The second overload also carries a configChange flag through to the controller.
     */
    void loadPhotos(int from);
	void loadPhotos(int from, boolean configChange);

    ArrayList<ContactDataPhoneNumberPair> getPhoneNumbersForContact(int contactId);
    ArrayList<ContactDataPhoneNumberPair> getFormattedPhoneNumbersForContact(int contactId);
    String getFormattedPhoneNumberForDataId(long dataId);
    ArrayList<ContactDataPhoneNumberPair> searchPhoneNumbers(String phoneNumber, int offset);
    PhoneNumber getDefaultPhoneNumberForContact(ContactFullInfo cDetails);
	int[] searchContacts(String query);
	
	boolean isUpdateInProgress();

	void setContactType(ContactsEditScreen.ContactEditScreenType type);

	ContactsEditScreen.ContactEditScreenType getContactType();

}
