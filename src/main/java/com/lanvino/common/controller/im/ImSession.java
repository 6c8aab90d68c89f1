package com.lanvino.common.controller.im;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;
import com.lanvino.common.controller.im.protocols.IImManager.EImErrorType;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.BriaSipError;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A conversation of an account with one remote party or one group chat room, by IM or by SMS:
 * its messages (oldest first, with a TimeStamp entry opening each day), unread count, presence and
 * display data. getId() is the conversation's row in the IM database (0 until stored).
 */
public class ImSession {

	/**
	 * Ordinals are stored (history file, database Type column) and passed to the SIP stack:
	 * eSMS 0, eIM 1.
	 */
	public enum ESessionType {
		eSMS,
		eIM
	}

	private long mId;
	private final Account mAccount;
	private String mRemoteAddress;
	private final ESessionType mSessionType;
	private String mRemoteName;
	private String mNickname;
	private int mContactId = -1;
	private Bitmap mContactPhoto;
	private Presence mPresence;
	private String mExternalId;
	private String mMUCRoom;
	private boolean mMUCRoomActive;
	private final List<String> mParticipants = new ArrayList<String>();
	private boolean mUserTyping;
	private int mNumberOfUnreadMessages;
	private final CopyOnWriteArrayList<InstantMessage> mMessages = new CopyOnWriteArrayList<InstantMessage>();
	private boolean mMessagesLoaded;
	private Date mLastMessageDate;
	private String mLastMessageDateString = "";
	private boolean mOlderMessagesAvailable;
	private boolean mQueryingOlderMessages;

	public ImSession(Account account, String remoteAddress, ESessionType sessionType) {
		this(account, remoteAddress, sessionType, 0);
	}

	/**
	 * @param numberOfUnreadMessages the unread count the session starts with (as saved in the
	 *        history file)
	 */
	public ImSession(Account account, String remoteAddress, ESessionType sessionType, int numberOfUnreadMessages) {
		mAccount = account;
		mRemoteAddress = remoteAddress;
		mSessionType = sessionType;
		mNumberOfUnreadMessages = numberOfUnreadMessages;
		mPresence = new Presence(remoteAddress, account);
	}

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	public Account getAccount() {
		return mAccount;
	}

	/** The account's nickname. */
	public String getAccountId() {
		return mAccount.getNickname();
	}

	public EAccountType getAccountType() {
		return mAccount.getType();
	}

	public String getRemoteAddress() {
		return mRemoteAddress;
	}

	public void setRemoteAddress(String remoteAddress) {
		mRemoteAddress = remoteAddress;
	}

	/** The user part of the remote address. */
	public String getUser() {
		return new IImCtrlEvents.SplittedAddress(mRemoteAddress).Address;
	}

	/** The domain of the remote address, or the account's domain when the address has none. */
	public String getDomain() {
		IImCtrlEvents.SplittedAddress address = new IImCtrlEvents.SplittedAddress(mRemoteAddress);
		return address.hasDomain() ? address.Domain : mAccount.getDomain();
	}

	public ESessionType getSessionType() {
		return mSessionType;
	}

	public String getRemoteName() {
		return mRemoteName;
	}

	public void setRemoteName(String remoteName) {
		mRemoteName = remoteName;
	}

	public String getNickname() {
		return mNickname;
	}

	public void setNickname(String nickname) {
		mNickname = nickname;
	}

	/** The matching phone-book contact, -1 when there is none. */
	public int getContactId() {
		return mContactId;
	}

	public void setContactId(int contactId) {
		mContactId = contactId;
	}

	public Bitmap getContactPhoto() {
		return mContactPhoto;
	}

	public void setContactPhoto(Bitmap contactPhoto) {
		mContactPhoto = contactPhoto;
	}

	public Presence getPresence() {
		return mPresence;
	}

	public void setPresence(Presence presence) {
		mPresence = presence;
	}

	/** The id of the conversation on a message store (an SMS sync thread), null when local. */
	public String getExternalId() {
		return mExternalId;
	}

	public void setExternalId(String externalId) {
		mExternalId = externalId;
	}

	/** The group chat room, null for a conversation with one party. */
	public String getMUCRoom() {
		return mMUCRoom;
	}

	public void setMUCRoom(String mucRoom) {
		mMUCRoom = mucRoom;
	}

	public boolean getMUCRoomActive() {
		return mMUCRoomActive;
	}

	public void setMUCRoomActive(boolean mucRoomActive) {
		mMUCRoomActive = mucRoomActive;
	}

	/** The group chat participants, comma separated. */
	public String getParticipants() {
		synchronized (mParticipants) {
			return TextUtils.join(", ", mParticipants);
		}
	}

	public void addRemoveParticipant(String participant, boolean add) {
		synchronized (mParticipants) {
			mParticipants.remove(participant);
			if (add)
				mParticipants.add(participant);
		}
	}

	public boolean isUserTyping() {
		return mUserTyping;
	}

	public void setUserTyping(boolean userTyping) {
		mUserTyping = userTyping;
	}

	public int getNumberOfUnreadMessages() {
		return mNumberOfUnreadMessages;
	}

	public void setNumberOfUnreadMessages(int numberOfUnreadMessages) {
		mNumberOfUnreadMessages = numberOfUnreadMessages;
	}

	public void addUnreadMessage() {
		mNumberOfUnreadMessages++;
	}

	/** Marks every message read. */
	public void resetUnreadMessages() {
		mNumberOfUnreadMessages = 0;
		for (InstantMessage message : mMessages)
			message.setRead(true);
	}

	/**
	 * Appends a message. An incoming message not yet stored (id 0) has just arrived: it becomes
	 * unread and counts as such; a stored one keeps its read state.
	 */
	public void addInstantMessageToSession(InstantMessage message) {
		if (message.getMessageType() == EInstantMessageType.Incoming && message.getId() <= 0) {
			message.setRead(false);
			mNumberOfUnreadMessages++;
		}
		mMessages.add(message);
		updateLastMsgInfo();
	}

	/** Puts an older message before all others. */
	public void addToFront(InstantMessage message) {
		mMessages.add(0, message);
	}

	public void deleteInstantMessageFromSession(InstantMessage message) {
		if (mMessages.remove(message)) {
			if (!message.isRead() && mNumberOfUnreadMessages > 0)
				mNumberOfUnreadMessages--;
			updateLastMsgInfo();
		}
	}

	public void removeInstantMessages(List<InstantMessage> messages) {
		mMessages.removeAll(messages);
	}

	/** Replaces the messages with (a copy of) the given list; the session counts as loaded. */
	public void setAllSessionMessages(List<InstantMessage> messages) {
		mMessages.clear();
		mMessages.addAll(messages);
		mMessagesLoaded = true;
	}

	public boolean areMessagesLoaded() {
		return mMessagesLoaded;
	}

	public Iterator<InstantMessage> getInstantMessageIterator() {
		return mMessages.iterator();
	}

	public List<InstantMessage> getReadOnlyList() {
		return Collections.unmodifiableList(mMessages);
	}

	/** The message with this external id (the id the protocol gave it), or null. */
	public InstantMessage getInstantMessageById(String externalId) {
		for (InstantMessage message : mMessages) {
			if (externalId != null && externalId.equals(message.getExternalId()))
				return message;
		}
		return null;
	}

	/** Oldest first, by message date. */
	public void sortMessageList() {
		ArrayList<InstantMessage> sorted = new ArrayList<InstantMessage>(mMessages);
		Collections.sort(sorted, new Comparator<InstantMessage>() {
			@Override
			public int compare(InstantMessage m1, InstantMessage m2) {
				return m1.getMessageDate().compareTo(m2.getMessageDate());
			}
		});
		mMessages.clear();
		mMessages.addAll(sorted);
	}

	/** Drops the TimeStamp entries and puts one before the first message of each day. */
	public void recreateTimestamps() {
		ArrayList<InstantMessage> messages = new ArrayList<InstantMessage>();
		Date day = null;
		for (InstantMessage message : mMessages) {
			if (message.getMessageType() == EInstantMessageType.TimeStamp)
				continue;
			Date messageDay = InstantMessage.getPureDate(message.getMessageDate());
			if (!messageDay.equals(day)) {
				day = messageDay;
				messages.add(new InstantMessage(this, EInstantMessageType.TimeStamp, "", day, day));
			}
			messages.add(message);
		}
		mMessages.clear();
		mMessages.addAll(messages);
	}

	/** Messages, not counting the TimeStamp entries. */
	public int getNumberOfTotalMessages() {
		int count = 0;
		for (InstantMessage message : mMessages) {
			if (message.getMessageType() != EInstantMessageType.TimeStamp)
				count++;
		}
		return count;
	}

	/** The newest message that is not a TimeStamp entry, or null. */
	public InstantMessage getLastMessage() {
		for (int i = mMessages.size() - 1; i >= 0; i--) {
			InstantMessage message = mMessages.get(i);
			if (message.getMessageType() != EInstantMessageType.TimeStamp)
				return message;
		}
		return null;
	}

	public Date getLastMessageDate() {
		return mLastMessageDate;
	}

	public void setLastMessageDate(Date lastMessageDate) {
		mLastMessageDate = lastMessageDate;
		mLastMessageDateString = formatDate(lastMessageDate);
	}

	/** The last message date for a list: its time when today, else its date. */
	public String getLastMessageDateString() {
		return mLastMessageDateString;
	}

	/** Takes the last message's date (when there is one) and formats it against today. */
	public void updateLastMsgInfo() {
		InstantMessage last = getLastMessage();
		setLastMessageDate(last != null ? last.getMessageDate() : mLastMessageDate);
	}

	public boolean containsMessagesWithSendErrors() {
		for (InstantMessage message : mMessages) {
			if (message.getErrorType() != null && message.getErrorType() != EImErrorType.eNoError)
				return true;
		}
		return false;
	}

	/**
	 * Records the protocol's answer on a message of this session: its error (delivered when
	 * eNoError). Returns false when the message is not in this session.
	 */
	public boolean updateInstantMessageFromResponse(InstantMessage message, EImErrorType errorType, BriaSipError sipError) {
		if (!mMessages.contains(message))
			return false;
		message.setErrorType(errorType);
		message.setSipError(sipError);
		if (errorType == EImErrorType.eNoError) {
			message.setDelivered(true);
			message.deliverMessage();
		}
		return true;
	}

	public boolean isOlderMessagesAvailable() {
		return mOlderMessagesAvailable;
	}

	public void setOlderMessagesAvailable(boolean olderMessagesAvailable) {
		mOlderMessagesAvailable = olderMessagesAvailable;
	}

	public boolean isQueryingOlderMessages() {
		return mQueryingOlderMessages;
	}

	public void setQueryingOlderMessages(boolean queryingOlderMessages) {
		mQueryingOlderMessages = queryingOlderMessages;
	}

	private static String formatDate(Date date) {
		if (date == null)
			return "";
		if (InstantMessage.getPureDate(date).compareTo(InstantMessage.getPureDate(new Date())) < 0)
			return DateFormat.getDateFormat(Utils.getContext()).format(date);
		return DateFormat.getTimeFormat(Utils.getContext()).format(date);
	}
}
