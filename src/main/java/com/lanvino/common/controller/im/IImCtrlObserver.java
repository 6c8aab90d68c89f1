package com.lanvino.common.controller.im;

import com.lanvino.common.controller.im.protocols.IImManager.EImErrorType;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.util.BriaError;

/**
 * What the IM controller reports: presence, sessions, messages and their delivery, typing and
 * unread counts.
 */
public interface IImCtrlObserver extends IRealCtrlObserver {
	void onError(EImErrorType imErrorType, BriaError error, Object errorObject);

	void onPresenceUpdate(Presence presence);

	void onRemotePartyPresenceUpdate(Presence presence);

	void onUserTyping(ImSession imSession);

	void onImSessionListChanged();

	void onImSessionDeleted(ImSession imSession);

	void onImSessionRead(ImSession imSession);

	/** The message went out; result is the id the protocol gave it. */
	void onMessageQueued(InstantMessage instantMessage, String result);

	void onMessageDeliveryFailed(InstantMessage instantMessage);

	void onMessageReceived(InstantMessage instantMessage);

	/** Sending was asked for, whether or not it went out. */
	void onMessageSend(InstantMessage instantMessage);

	void onMessageRead(InstantMessage instantMessage);

	void onMessageDeleted(InstantMessage instantMessage);

	void onUnreadMessageNumberUpdated(int numberOfUnreadMessages, ImSession.ESessionType sessionType);

	void onMessagesAddedToSession();
}
