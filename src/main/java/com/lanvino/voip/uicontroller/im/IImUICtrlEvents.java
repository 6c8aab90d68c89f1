/*
 * Declares the IM calls chat screens make through their UI controller: sending messages, typing
 * notices and invites, creating rooms, presence, starting and deleting sessions, unread counts and
 * read marks. In ImUICtrl each goes to the IM controller unchanged, except the last-session pair
 * and the notification sound, which stay on the UI side, and deleteImSession, which also forgets
 * the last session.
 */
package com.lanvino.voip.uicontroller.im;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

import java.util.Collection;
import java.util.List;

/**
 * Events of the IM UI controller: the IM controller's actions the screens use, the session last
 * opened and the notification sound.
 */
public interface IImUICtrlEvents extends IUICtrlEvents {
	public enum EImUIState implements IUIStateEnum {
	}

	boolean sendTypingNotification(ImSession imSession);

	boolean sendMessage(InstantMessage instantMessage);

	boolean sendInvite(ImSession imSession, String instantMessage);

	boolean createMUCRoom(ImSession imSession, String roomName, String roomSubject);

	void updatePresence(Presence presence, boolean cascade);

	Presence getPresence();

	boolean isPresenceChanged();

	boolean deleteMessage(InstantMessage instantMessage);

	boolean deleteImSession(ImSession imSession);

	/**
	 * The group form adds a room id to the startImSession arguments.
	 */
	ImSession startImSession(String accountId, String remoteAddress, ImSession.ESessionType sessionType);

	ImSession startGroupChatSession(String accountId, String remoteAddress, String roomId, ImSession.ESessionType sessionType);

	Collection<ImSession> getAllActiveSessions();

	ImSession.ESessionType getSessionType();

	void setSessionType(ImSession.ESessionType sessionType);

	/**
	 * Unread counts for IM and SMS together, IM alone and SMS alone.
	 */
	int getNumberOfUnreadIMandSMSMessages();

	int getNumberOfUnreadIMMessages();

	int getNumberOfUnreadSMSMessages();

	void markImSessionAsRead(ImSession imSession);

	void markInstantMessageAsRead(InstantMessage instantMessage);

	void markInstantMessageAsUnread(InstantMessage instantMessage);

	String getLastUnreadMessageBodyText();

	String getLastUnreadMessageDisplayName();

	List<InstantMessage> getMessages4Session(ImSession imSession);

	boolean resendFailedMessage(InstantMessage instantMessage);

	/** The session the user opened last; the conversation screen shows it. */
	void setLastIMSession(ImSession imSession);

	ImSession getLastIMSession();

	/** Plays the device's notification sound. */
	void playNotificationSound();
}
