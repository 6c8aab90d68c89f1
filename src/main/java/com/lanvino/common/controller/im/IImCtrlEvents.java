package com.lanvino.common.controller.im;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * Actions of the IM controller.
 */
public interface IImCtrlEvents {

	/**
	 * An IM address split at its first "@" into the user part (Address, without a URI scheme)
	 * and the domain (empty when there is none). A null address gives two empty parts.
	 */
	public static class SplittedAddress {
		public String Address;
		public String Domain;

		public SplittedAddress(String address) {
			String user = (address == null) ? "" : address;
			int scheme = user.indexOf(':');
			if (scheme >= 0 && scheme < user.indexOf('@'))
				user = user.substring(scheme + 1);
			int at = user.indexOf('@');
			Address = (at >= 0) ? user.substring(0, at) : user;
			Domain = (at >= 0) ? user.substring(at + 1) : "";
		}

		public boolean hasDomain() {
			return Domain.length() > 0;
		}
	}

	boolean sendTypingNotification(ImSession imSession);

	boolean sendMessage(InstantMessage instantMessage);

	boolean sendInvite(ImSession imSession, String instantMessage);

	boolean createMUCRoom(ImSession imSession, String roomName, String roomSubject);

	void updatePresence(Presence presence, boolean cascade);

	void savePresenceToSettings(Presence presence);

	Presence getPresenceFromSettings(EPresenceStatus defaultStatus);

	Presence getPresence();

	boolean isPresenceChanged();

	boolean deleteMessage(InstantMessage instantMessage);

	boolean deleteImSession(ImSession imSession);

	ImSession startImSession(String accountId, String remoteAddress, ImSession.ESessionType sessionType);

	ImSession startGroupChatSession(String accountId, String remoteAddress, String roomId, ImSession.ESessionType sessionType);

	/** The sessions of the current session type, newest first. */
	Collection<ImSession> getAllActiveSessions();

	/** All sessions, newest first. */
	Collection<ImSession> getAllSessions();

	void loadAllSessions();

	void loadedSomeSessions();

	void finishedLoadSessions();

	void disconnectedFromAccount(Account disconnectedAccount);

	ImSession getImSessionOrCreateNew(String accountId, String remoteAddress, ImSession.ESessionType sessionType,
			int numberOfUnreadMessages, String roomId);

	String getImSessionKey(String accountId, String remoteAddress, ImSession.ESessionType sessionType, String roomId);

	String getImSessionKey(ImSession imSession);

	/** Held while sessions are loaded, saved or merged. */
	Lock getImUpdateLock();

	void newIMAPMessagesArrived();

	/** The tab shown: IM or SMS sessions. */
	ImSession.ESessionType getSessionType();

	void setSessionType(ImSession.ESessionType sessionType);

	int getNumberOfUnreadIMandSMSMessages();

	int getNumberOfUnreadIMMessages();

	int getNumberOfUnreadSMSMessages();

	void markImSessionAsRead(ImSession imSession);

	void markInstantMessageAsRead(InstantMessage instantMessage);

	void markInstantMessageAsUnread(InstantMessage instantMessage);

	String getLastUnreadMessageBodyText();

	String getLastUnreadMessageDisplayName();

	/** The session's messages, loaded from the database the first time. */
	List<InstantMessage> getMessages4Session(ImSession imSession);

	boolean resendFailedMessage(InstantMessage instantMessage);
}
