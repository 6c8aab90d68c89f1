package com.lanvino.common.controller.contact.buddy;

/**
 * Someone asking to see my presence: an XMPP subscription request or a Genband watcher.
 */
public interface IBuddyRequest {

	enum EBuddyRequestType {
		Xmpp,
		Genband
	}

	/** The answers to a Genband watcher. */
	enum EGenbandResponseType {
		Approve,
		ApproveAndAdd,
		Decline,
		ShowOffline
	}

	/** The answers to an XMPP subscription request. */
	enum EXmppResponseType {
		Accept,
		Ignore,
		Block
	}

	String getUri();

	String getDisplayName();

	EBuddyRequestType getType();

	String getAccountNickname();
}
