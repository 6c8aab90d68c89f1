package com.lanvino.common.controller.contact.buddy;

import com.lanvino.common.controller.presence.Presence;

/**
 * A buddy: a contact on a SIP or XMPP account, with its presence.
 */
public interface IBuddy {

	enum EBuddyType {
		SIP,
		XMPP
	}

	void setImAddress(String address);
	String getImAddress();
	void setDisplayName(String displayName);
	String getDisplayName();
	String getFirstName();
	String getLastName();
	void setAccount(String account);
	String getAccount();
	void setPresence(Presence presence);
	Presence getPresence();
	EBuddyType getBuddyType();
}
