/*
 * Declares what friends and directory screens ask of their contact UI controller: indexed lists
 * with search strings, address book edits and lookups by number, address or domain. Most list and
 * entry calls declare an exception, and a search flag and one-time error message report search
 * state.
 */
package com.lanvino.voip.uicontroller.contact.genband;

import java.util.List;

import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.util.genband.GenbandException;

/**
 * Events of the Genband contact UI controller: friends (address book) and directory lists.
 */
public interface IGenbandContactUICtrlEvents extends IUICtrlEvents {
	public enum EGenbandContactUIState implements IUIStateEnum {
		eDefault
	}

	/**
	 * Items and list size each have two overloads; the short forms leave out the full-details
	 * flag.
	 */
	GenbandContactDataObject getContactItem(int number, boolean favorites, boolean fullDetails) throws GenbandException;

	GenbandContactDataObject getContactItem(int number, boolean favorites) throws GenbandException;

	int getListSize(boolean favorites) throws GenbandException;

	int getListSize(boolean favorites, boolean fullDetails) throws GenbandException;

	void reSortFriends();

	GenbandContactDataObject getDirectoryContactItem(int number) throws GenbandException;

	int getDirectoryListSize() throws GenbandException;

	/**
	 * Only the friends search string can be read back; the directory search string can only be
	 * set.
	 */
	String getFriendsSearchString();

	void setFriendsSearchString(String aString);

	void reloadBuddyList();

	void setDirectorySearchString(String aString);

	void addAddressBookEntry(GenbandContactDataObject aItemToAdd) throws GenbandException;

	void modifyAddressBookEntryService(String uid, GenbandContactDataObject aItemMod) throws GenbandException;

	void deleteAddressBookEntryService(GenbandContactDataObject aItemMod) throws GenbandException;

	/**
	 * getContact returns one contact and declares the exception; getContactByAddress and
	 * getContactByNumber return lists and declare none.
	 */
	GenbandContactDataObject getContact(String aNumberOrAddress, String aSipDomain) throws GenbandException;

	List<GenbandContactDataObject> getContactByAddress(String aNumberOrAddress, String aSipDomain);

	boolean isOngoingSearch();

	/**
	 * Named to hand over the stored error text and clear it, so each message is read once.
	 */
	String getAndEraseErrorMessage();

	boolean isFirstLoadingFriends();

	boolean isFriendContact(String aNumber, String aDomain);

	List<GenbandContactDataObject> getContactByNumber(String aContactNumber, String aAccountName);
}
