/*
 * Exercises the IM database helper by writing conversations and messages the way the IM controller
 * does. It then drops the singleton instance and opens a new one, so every read goes through
 * stored data. The store helper adds a message to its session, creates the conversation row,
 * writes the message and bumps the conversation's modification time, in that order. tearDown
 * destroys the instance before the hub shuts down.
 */
package com.lanvino.common.controller.im.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;
import com.lanvino.common.controller.im.protocols.IImManager.EImErrorType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.testsupport.Hub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The IM database as the IM controller keeps it: a conversation and each message stored as they
 * arrive or go out, read back by a new helper as a new start of the application reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class ImDatabaseHelperTest {
	/**
	 * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	private Hub mHub;
	private Account mAccount;

	@Before
	public void setUp() {
		mHub = new Hub(RuntimeEnvironment.getApplication());
		mAccount = mHub.registeredAccount("Work", "1001");
	}

	@After
	public void tearDown() throws Throwable {
		ImDatabaseHelper.destroyInstance();
		mHub.controller.shutDown();
	}

	private ImDatabaseHelper db() {
		return ImDatabaseHelper.getInstance(mHub.controller);
	}

	/** The database as the next start of the application opens it. */
	private ImDatabaseHelper reopen() {
		// Dropping the cached instance makes the next getInstance build a new helper that must
		// read everything back from storage.
		ImDatabaseHelper.destroyInstance();
		return db();
	}

	/** Stores a message as ImController does when one arrives or goes out. */
	private InstantMessage store(ImSession session, EInstantMessageType type, String text, Date date, String id)
			throws InterruptedException {
		InstantMessage message = new InstantMessage(session, type, text, date, date);
		message.setErrorType(EImErrorType.eNoError);
		message.setExternalId(id);
		session.addInstantMessageToSession(message);
		// Called for every message of the session, yet each session still comes back as one
		// conversation.
		db().createImConversation(session);
		db().createImMessage(message);
		db().updateImConversationModTime(session);
		// The 5 ms pause gives each store a later modification time than the one before, which the
		// newest-first order of conversations relies on.
		Thread.sleep(5);
		return message;
	}

	private InstantMessage store(ImSession session, EInstantMessageType type, String text) throws InterruptedException {
		// Undated messages take the current time and an external id built from the text, e.g.
		// "id-hi".
		return store(session, type, text, new Date(), "id-" + text);
	}

	private static List<String> texts(List<InstantMessage> messages) {
		List<String> texts = new ArrayList<String>();
		for (InstantMessage message : messages)
			texts.add(message.getMessageType() + " " + message.getMessage() + (message.isRead() ? "" : " (unread)"));
		return texts;
	}

	@Test
	public void conversationsComeBackNewestFirstWithUnreadCountsAndLastMessage() throws Exception {
		ImSession im = new ImSession(mAccount, "2002@127.0.0.1", ESessionType.eIM);
		store(im, EInstantMessageType.Incoming, "hi");
		store(im, EInstantMessageType.Outgoing, "hello back");
		ImSession sms = new ImSession(mAccount, "5551234@127.0.0.1", ESessionType.eSMS);
		store(sms, EInstantMessageType.Incoming, "sms one");
		store(sms, EInstantMessageType.Incoming, "sms two");
		ImSession latest = new ImSession(mAccount, "2003@127.0.0.1", ESessionType.eIM);
		store(latest, EInstantMessageType.Incoming, "latest");

		ImDatabaseHelper db = reopen();
		List<ImSession> sessions = db.getAllImConversations();
		List<String> found = new ArrayList<String>();
		for (ImSession session : sessions)
			found.add(session.getAccountId() + " " + session.getRemoteAddress() + " " + session.getSessionType() + " "
					+ session.getNumberOfUnreadMessages() + " " + session.getLastMessage().getMessage());
		// Newest modification first; only incoming messages count as unread, so the first IM
		// session shows 1 and the SMS session 2.
		assertEquals(List.of("Work 2003@127.0.0.1 eIM 1 latest", "Work 5551234@127.0.0.1 eSMS 2 sms two",
				"Work 2002@127.0.0.1 eIM 1 hello back"), found);
		// Per type: eIM is 1 + 1 = 2 across the two IM sessions, eSMS is the 2 in its only
		// session.
		assertEquals(2, db.getNoOfUnreadMessages(ESessionType.eIM));
		assertEquals(2, db.getNoOfUnreadMessages(ESessionType.eSMS));

		// sessions.get(1) is the SMS conversation; marking it read changes its 2 rows, and a null
		// type then counts every type, leaving the 2 IM messages.
		assertEquals(2, db.markConversationAsRead(sessions.get(1)));
		assertEquals(0, reopen().getNoOfUnreadMessages(ESessionType.eSMS));
		assertEquals(2, db().getNoOfUnreadMessages(null));
	}

	@Test
	public void messagesLoadOldestFirstUnderADayStampAndStayDeleted() throws Exception {
		Date today = new Date();
		Date yesterday = new Date(today.getTime() - DAY);
		ImSession session = new ImSession(mAccount, "2002@127.0.0.1", ESessionType.eIM);
		// Stored out of order: c today, then a one minute before yesterday, then b at yesterday;
		// loading sorts them oldest first.
		store(session, EInstantMessageType.Incoming, "c", today, "3");
		store(session, EInstantMessageType.Incoming, "a", new Date(yesterday.getTime() - 60000), "1");
		InstantMessage b = store(session, EInstantMessageType.Outgoing, "b", yesterday, "2");

		ImSession loaded = reopen().getAllImConversations().get(0);
		// Conversations come back without their messages until getAllConversationMessages fills
		// them in.
		assertFalse(loaded.areMessagesLoaded());
		db().getAllConversationMessages(loaded);
		assertTrue(loaded.areMessagesLoaded());
		// A TimeStamp entry with empty text opens each day's group, so two days give two stamps;
		// the total of 3 counts real messages only.
		assertEquals(List.of("TimeStamp ", "Incoming a (unread)", "Outgoing b", "TimeStamp ", "Incoming c (unread)"),
				texts(loaded.getReadOnlyList()));
		assertEquals(3, loaded.getNumberOfTotalMessages());

		assertTrue(db().deleteImMessage(b));
		db().getAllConversationMessages(loaded);
		assertEquals(List.of("TimeStamp ", "Incoming a (unread)", "TimeStamp ", "Incoming c (unread)"),
				texts(loaded.getReadOnlyList()));

		// One conversation row is deleted, and its messages go with it, as the unread count over
		// all types falls to 0.
		assertEquals(1, db().deleteImConversation(loaded));
		assertEquals(0, reopen().getAllImConversations().size());
		assertEquals(0, db().getNoOfUnreadMessages(null));
	}

	@Test
	public void groupChatKeepsItsRoomAndParticipants() throws Exception {
		ImSession room = new ImSession(mAccount, "2002@127.0.0.1", ESessionType.eIM);
		room.setMUCRoom("room1@conference.127.0.0.1");
		room.addRemoveParticipant("2002", true);
		room.addRemoveParticipant("2003", true);
		room.addRemoveParticipant("2004", true);
		// Removing 2003 leaves 2002 and 2004, read back joined by ", ".
		room.addRemoveParticipant("2003", false);
		store(room, EInstantMessageType.Incoming, "2002: hi all");

		ImSession loaded = reopen().getAllImConversations().get(0);
		assertEquals("room1@conference.127.0.0.1", loaded.getMUCRoom());
		assertEquals("2002, 2004", loaded.getParticipants());
		assertEquals("2002: hi all", loaded.getLastMessage().getMessage());
	}

	@Test
	public void imapSyncKeepsTheNextUidOfEachAccount() {
		mHub.settings.set(ESetting.FeatureIMAPSync, true);
		Account home = mHub.registeredAccount("Home", "1002");
		// The database of a user logged in by provisioning, made with IMAP sync on.
		ImDatabaseHelper db = ImDatabaseHelper.getInstance(mHub.controller, "alice");
		db.updateImNextSyncUid(8, 100, "Work");
		db.updateImNextSyncUid(3, 100, "Home");
		// A second call for Work overwrites the first, so Work reads back 9; an account never
		// stored, such as "Office", reads -1.
		db.updateImNextSyncUid(9, -1, "Work");

		ImDatabaseHelper.destroyInstance("alice");
		db = ImDatabaseHelper.getInstance(mHub.controller, "alice");
		assertEquals(9, db.getImNextSyncUidForAccount("Work"));
		assertEquals(3, db.getImNextSyncUidForAccount(home.getNickname()));
		assertEquals(-1, db.getImNextSyncUidForAccount("Office"));
		ImDatabaseHelper.destroyInstance("alice");
	}
}
