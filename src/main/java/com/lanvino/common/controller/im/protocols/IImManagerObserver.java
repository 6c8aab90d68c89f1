/*
 * Callbacks through which an IM protocol implementation pushes events back to its listener. None
 * of them returns a value, so a receiver can only answer with calls of its own, for example on
 * IImManager. Every callback except onGCStatusUpdated names its account by accountId, so one
 * observer can serve every account; onGCParticipantStatusChanged puts it second, after state.
 */
package com.lanvino.common.controller.im.protocols;

import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.BriaError;

import java.util.Date;

/**
 * What the SIP and XMPP IM managers report: messages, typing, presence, the XMPP roster,
 * subscriptions, vCards, group chats and the connection of an account.
 */
public interface IImManagerObserver {
	void onVCard(String accountId, VCard vCard);

	void onRemotePartyPresenceStatusChanged(String accountId, String remoteAddress, Presence.EPresenceStatus status, String presenceNote, EAccountType accountType);

	void onSelfPresenceStatusChanged(String accountId, Presence.EPresenceStatus status, String presenceNote, EAccountType accountType);

	void onError(String accountId, String origin, String method, int code, BriaError error);

	void onImErrorResponse(String accountId, int status, String remoteAddress, String instantMessageId);

	/**
	 * An arrival carries the sender with its nickname and asserted identity, plus the session
	 * type, call id, room id and message id, which together let a receiver place it in the right
	 * ImSession.
	 */
	void onImArrived(String accountId, String sender, String nickname, String message, Date date, String assertedIdentity,
			ImSession.ESessionType sessionType, String callId, String roomId, String messageId);

	void onGCParticipantStatusChanged(int state, String accountId, String roomId, String participant);

	void onGCStatusUpdated();

	/**
	 * Shares the sender fields of onImArrived, but puts roomId right after accountId and carries
	 * no call id or message id.
	 */
	void onInviteArrived(String accountId, String roomId, String sender, String nickname, String message, Date date,
			String assertedIdentity, ImSession.ESessionType sessionType);

	void onTypingMessage(String accountId, String remoteAddress, int state, String assertedIdentity);

	void onSubscriptionRequest(String accountId, String jid, String nickname);

	void onItemSubscribed(String accountId, String jid);

	void onRemotePartyList(String accountId, XmppBuddy buddy);

	/**
	 * An added item comes both as a whole XmppBuddy and as its jid, with the subscription state as
	 * a raw int.
	 */
	void onItemAdded(String accountId, XmppBuddy item, String jid, int addSubscribeStatus);

	/**
	 * Unlike onItemAdded, an update carries only nickname and groups as strings, with the same raw
	 * int subscription state.
	 */
	void onItemUpdated(String accountId, String jid, String nickname, String groups, int addSubscribeStatus);

	void onItemRemoved(String accountId, String jid);

	void onConnect(String accountId);

	/**
	 * Unlike onConnect, a disconnect comes with an int status.
	 */
	void onDisconnect(String accountId, int status);
}
