/*
 * Declares what buddy and contact screens ask of their UI controller: one buddy held for display,
 * adding, removing and renaming buddies, lists of all, online or subscribed buddies, and incoming
 * buddy requests. Requests are answered one at a time or all at once.
 */
package com.lanvino.voip.uicontroller.contact.buddy;

import java.util.ArrayList;
import java.util.List;

import com.lanvino.common.controller.contact.buddy.BuddyRequest;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * Events of the buddy UI controller: buddy list, filters and buddy requests.
 */
public interface IBuddyUICtrlEvents extends IUICtrlEvents {
	public enum EBuddyUIState implements IUIStateEnum {
		eReady
	}

	/** Which list the contact screen shows. */
	public enum EContactFilterType {
		eContacts, eBuddies
	}

	void setBuddyForDisplay(IBuddy aBuddy);

	IBuddy getBuddyForDisplay();

	/**
	 * The two overloads differ only by the extra phone number, and both report with a boolean.
	 */
	boolean addNewBuddyWithName(String aAccName, String aAddress, int aAddrType, String aFriendlyName, String aGroupName, EAccountType accountType);

	boolean addNewBuddyWithName(String aAccName, String aAddress, int aAddrType, String aFriendlyName, String aGroupName, String aPhoneNumber, EAccountType accountType);

	void removeBuddy(String aBuddyUri);

	void removeBuddy(String aAccName, String aBuddyUri);

	void editBuddyName(String aAccName, String aBuddyUri, String aNewName);

	ArrayList<IBuddy> getListOfBuddies();

	ArrayList<IBuddy> getListOfOnlineBuddies();

	ArrayList<IBuddy> getListOfSubscribedBuddies();

	/**
	 * Two filters: the contact filter picks contacts or buddies and has no getter here, while the
	 * buddy filter uses the buddy controller's enum and can be read back.
	 */
	void setContactFilterType(EContactFilterType aFilterType);

	IBuddyCtrlEvents.EBuddyFilterType getBuddyFilterType();

	void setBuddyFilterType(IBuddyCtrlEvents.EBuddyFilterType buddyFilterType);

	IBuddy getBuddy(String aBuddyUris, String aAccount);

	ContactFullInfo getContactFromXmppBuddy(XmppBuddy aBuddy);

	List<BuddyRequest> getBuddyRequestsList();

	/**
	 * Request counts: all requests and new ones; the observer reports the same two numbers through
	 * onBuddyRequestNumberChanged.
	 */
	int getBuddyRequestsCount();

	int getNewRequestsCount();

	void setAllBuddyRequestsSeen();

	/**
	 * The two handle methods each take a request and a value from one of the two response enums in
	 * IBuddyRequest.
	 */
	void handleGenbandResponse(BuddyRequest aBuddyReq, IBuddyRequest.EGenbandResponseType aResponse);

	void handleXmppResponse(BuddyRequest aBuddyReq, IBuddyRequest.EXmppResponseType aResponse);

	void acceptAllBuddyRequests();

	void declineAllBuddyRequests();
}
