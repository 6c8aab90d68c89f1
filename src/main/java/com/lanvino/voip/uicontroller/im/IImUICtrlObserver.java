/*
 * Callbacks from ImUICtrl to the IM screens, most relaying an IM controller event with the same
 * arguments. onImSessionListChanged also stands for deleted and read sessions,
 * onUnreadMessageNumberUpdated drops the session type, onAccountChangedDeletedOrAdded comes from
 * the accounts UI controller and onImUIShutdown follows ImUICtrl's shutdown.
 */
package com.lanvino.voip.uicontroller.im;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.protocols.IImManager.EImErrorType;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.IUICtrlObserver;
import com.lanvino.common.util.BriaError;

/**
 * Observer of the IM UI controller: presence, sessions, messages, unread count and the accounts
 * that carry IM.
 */
public interface IImUICtrlObserver extends IUICtrlObserver {
	void onPresenceUpdate(Presence presence);

	void onRemotePartyPresenceUpdate(Presence presence);

	void onMessageQueued(InstantMessage message, String sessionKey);

	void onMessageDeliveryFailed(InstantMessage message);

	void onUserTyping(ImSession session);

	void onMessageReceived(InstantMessage message);

	void onImSessionListChanged();

	void onAccountChangedDeletedOrAdded();

	void onUnreadMessageNumberUpdated(int unreadMessages);

	void onMessagesAddedToSession();

	void onError(EImErrorType errorType, BriaError error, Object data);

	void onImUIShutdown();
}
