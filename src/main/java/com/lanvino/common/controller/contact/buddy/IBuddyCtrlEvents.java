/*
 * Declares the buddy controller's operations: adding, removing and renaming buddies keyed by
 * account id and remote address, listing and looking them up, an all-or-online filter, and the
 * request list with its Genband and XMPP answers.
 */
package com.lanvino.common.controller.contact.buddy;

import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.settings.branding.EAccountType;

import java.util.ArrayList;
import java.util.List;

/**
 * The buddy list of the SIP and XMPP accounts, and the buddy requests waiting for an answer.
 */
public interface IBuddyCtrlEvents {

	/** Which buddies the buddy list shows. */
	enum EBuddyFilterType {
		eAll,
		eOnline
	}

	/**
	 * Same as the next overload, but takes one full name instead of separate first and last names.
	 */
	boolean addNewBuddyWithName(String accountId, String remoteAddress, int contactId, String fullName, String message, EAccountType accountType);

	boolean addNewBuddyWithName(String accountId, String remoteAddress, int contactId, String firstName, String lastName, String message, EAccountType accountType);

	void removeBuddy(String accountId, String remoteAddress);

	void editBuddyName(String accountId, String remoteAddress, String newName);

	ArrayList<IBuddy> getListOfBuddies();

	ArrayList<IBuddy> getListOfBuddies(IBuddy.EBuddyType buddyType);

	ArrayList<IBuddy> getListOfOnlineBuddies();

	ArrayList<IBuddy> getListOfSubscribedBuddies();

	/**
	 * Takes the remote address first and the account id second, the reverse of removeBuddy and
	 * editBuddyName.
	 */
	IBuddy getBuddy(String remoteAddress, String accountId);

	XmppBuddy getXmppBuddyByPhoneNumber(String phoneNumber);

	/**
	 * Returns every buddy matching the number, where the method above returns a single buddy.
	 */
	ArrayList<XmppBuddy> getXmppBuddiesByPhoneNumber(String phoneNumber);

	ContactFullInfo getContactFromXmppBuddy(XmppBuddy buddy);

	EBuddyFilterType getBuddyFilterType();

	void setBuddyFilterType(EBuddyFilterType buddyFilterType);

	int getNumberOfContactsWithPresence();

	List<BuddyRequest> getBuddyRequestsList();

	List<BuddyRequest> getBuddyRequestsList(IBuddyRequest.EBuddyRequestType demandedType);

	void addNewBuddyRequest(BuddyRequest newRequest);

	void removeRequestFromList(BuddyRequest request);

	int getBuddyRequestsCount();

	int getNewRequestsCount();

	void setAllBuddyRequestsSeen();

	/**
	 * Each request type has its own answer method and response enum, so the caller picks the one
	 * matching the request's getType.
	 */
	void handleGenbandResponse(BuddyRequest request, IBuddyRequest.EGenbandResponseType responseType);

	void handleXmppResponse(BuddyRequest request, IBuddyRequest.EXmppResponseType responseType);

	void acceptAllBuddyRequests();

	void declineAllBuddyRequests();
}
