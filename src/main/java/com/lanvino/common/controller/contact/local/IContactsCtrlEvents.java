/*
 * Declares the contact-controller operations a caller can use: lookups of contacts by id, phone
 * number or name, phone-number searches, list counts and resorting, a filter text, cursor-driven
 * background updates, photo loading, and status flags for the cursor, updates and UI delivery.
 * Contacts are returned as ContactData, ContactDataBase or pair objects that link a contact or id
 * to a phone number.
 */
package com.lanvino.common.controller.contact.local;

import android.database.Cursor;

import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactDataBase;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;

import java.util.ArrayList;
import java.util.Collection;

public interface IContactsCtrlEvents {

	abstract ContactData getContactById(int aContactId);

	abstract ContactDataBase getBaseContactById(int aContactId);

	abstract ContactData getCachedContactById(int aContactId);

	abstract String getContactNameById(int aContactId);

	/**
	 * Returns pairs rather than bare ids, so one number shared by several contacts can yield
	 * several entries.
	 */
	abstract ArrayList<ContactIDPhoneNumberPair> getListOfIdsByPhoneNumber(String aPhoneNumberToSearch);

	abstract ArrayList<ContactDataPhoneNumberPair> searchPhoneNumbers(String aPhoneNumberToSearch, int aPoolCountForExtension);

	abstract ArrayList<ContactDataPhoneNumberPair> getPhoneNumbersForContact(int aContactId);

	abstract ArrayList<ContactDataPhoneNumberPair> getFormattedPhoneNumbersForContact(int aContactId);

	abstract ContactData getContactByNumber(String aPhoneNumber);

	abstract ContactDataBase getBaseContactDataForNumber(String aPhoneNumber);

	abstract ContactData getContactByNumberAndName(String aPhoneNumber, String aName);

	/**
	 * Shares its progress state with isUpdateInProgress, so callers can check whether a refresh is
	 * still running before reading results.
	 */
	abstract void updateContactsInBackground();

	abstract void resortList();

	abstract int getNumberOfContacts();

	abstract int getNumberOfContactsByPhoneNumber(String aPhoneNumber);

	abstract int getContactID(String aPhoneNumber);

	abstract String getRingTone(String aPhoneNumber);

	abstract String getFilterText();

	/**
	 * Paired with getFilterText; both read and write the same filter string on the implementing
	 * controller.
	 */
	abstract void setFilterText(String aFilterText);

	/**
	 * Hands the controller a Cursor to update from; isCursorLoaded and getExistingCursor report on
	 * that cursor afterwards.
	 */
	abstract void requestContactsUpdate(Cursor aCursor);

	abstract Collection<? extends ContactData> getContacts();

	abstract public String getExtensionAndDomainForUser(int aUserId);

	abstract public String getFormattedPhoneNumberForDataId(long numberId);

	abstract public int[] searchContacts(String searchText);

	abstract public boolean isCursorLoaded();

	/**
	 * Writes the flag that isCursorLoaded reads.
	 */
	public void setCursorLoaded(boolean mCursorLoaded);

	abstract public Cursor getExistingCursor();
	
	abstract public boolean isUpdateInProgress();

	abstract public void loadPhotos(int aContactId);
	/**
	 * The boolean overload narrows photo loading as its parameter name states; the single-argument
	 * form leaves that choice to the implementation.
	 */
	abstract public void loadPhotos(int aContactId, boolean onlyPhoneNumber);

	public String getPhoneTypeForNumber(String number, int databaseId);
	public boolean areAllContactsSentToUI();
	public boolean deleteContactById(int id);
	
	public ContactData getContactFullName(ContactDataBase contact);
	public PhoneNumber getDefaultPhoneNumberForContact(ContactFullInfo mContact);
	/**
	 * Writes the flag that areAllContactsSentToUI reads.
	 */
	abstract public void setAllContactsSentToUI(boolean allContactsSentToUI);
}
