/*
 * The item and size reads and the three address book writes declare GenbandException, while the
 * look-ups by name or address and the subscription calls do not.
 */
package com.lanvino.common.controller.contact.genband;

import com.lanvino.common.util.genband.GenbandException;

import java.util.List;

/**
 * The Genband friends (personal address book entries and buddies) and the directory (global
 * address book) search: lists, look-ups, changes to the address book on the server, and the
 * friends' presence subscriptions.
 */
public interface IGenbandContactCtrlEvents {

	/**
	 * Takes the same two flags as getListSize, so a position is only meaningful against a size
	 * read with equal flags.
	 */
	GenbandContactDataObject getContactItem(int aPos, boolean allContacts, boolean ignoreSearch) throws GenbandException;

	int getListSize(boolean allContacts, boolean ignoreSearch) throws GenbandException;

	GenbandContactDataObject getContact(String aName, String aAccountId);

	/**
	 * Returns a list, so one address can match several contacts on the account.
	 */
	List<GenbandContactDataObject> getContactByAddress(String aAddress, String aAccountId);

	List<GenbandContactDataObject> getContactByAddressAndPhone(String aAddress, String aAccountId);

	void addAddressBookEntry(GenbandContactDataObject aDataObject) throws GenbandException;

	void modifyAddressBookEntryService(String aAddressBookEntryName, GenbandContactDataObject aDataObject) throws GenbandException;

	void deleteAddressBookEntryService(GenbandContactDataObject aDataObject) throws GenbandException;

	void subscribeFriendList();

	/**
	 * Unlike subscribeFriendList, this takes a force flag.
	 */
	void unsubscribeFriendList(boolean force);

	boolean getAllFriendsUnsubscribedInBackground();

	void reloadBuddyList();

	void reSortFriends();

	void cleanFriendList();

	String getFriendsSearchString();

	void setFriendsSearchString(String filter);

	/**
	 * The directory has its own size and item pair, with no flags, beside the friends list above.
	 */
	int getDirectoryListSize() throws GenbandException;

	GenbandContactDataObject getDirectoryContactItem(int pos) throws GenbandException;

	void setDirectorySearchString(String searchText);

	boolean isFirstLoadingFriends();

	boolean areFriendsLoaded();

	String getAndEraseErrorMessage();

	String getPhoneTypeForGenbandFriend(String genbandId, GenbandContactDataObject aGenbandContactDataObject);
}
