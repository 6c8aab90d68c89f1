package com.lanvino.common.controller.im.protocols;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.presence.Presence;

/**
 * An IM protocol: SIP (SIMPLE) or XMPP.
 */
public interface IImManager {

	enum EImErrorType {
		eNoError,
		eClientError,
		eServerError,
		eGlobalFailure,
		eNotFound,
		eNotImplemented
	}

	/**
	 * The outcome of handing a message to a protocol: whether it went out, and its id there.
	 */
	class MessageReturn {
		public boolean ValidSending;
		public String MessageID;
	}

	EImErrorType getImErrorType(int errorCode);

	boolean sendTypingNotification(ImSession imSession);

	MessageReturn sendGroupChatInvite(String accountId, String chatRoomAddress, String inviteList);

	void leaveRoomUponDeletion(String accountId, String chatRoomAddress);

	MessageReturn sendInstantMessage(InstantMessage instantMessage, String contactId);

	boolean sendPresenceUpdate(Account account, Presence presence, boolean doPublishPidf);
}
