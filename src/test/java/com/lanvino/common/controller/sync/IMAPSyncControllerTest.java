/*
 * Runs the IMAP sync of instant messages against a GreenMail IMAP server started on a free local
 * port for each test. setUp writes the sync settings into the "settings" preferences before the
 * hub starts, so the program sets up the sync at start. Each test stores mails in the account's IM
 * folder and triggers a fetch by creating or re-registering the account. It then runs the main
 * looper until the IM database holds the expected messages, and checks their text, direction, peer
 * and the next sync UID.
 */
package com.lanvino.common.controller.sync;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;
import com.lanvino.common.controller.im.db.ImDatabaseHelper;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.testsupport.Hub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import sipstack.SipServer;

@RunWith(RobolectricTestRunner.class)
public class IMAPSyncControllerTest {
	/** The IM folder of alice@127.0.0.1, as the sync names it. */
	private static final String FOLDER = "INBOX.IMSYNC.alice_127_0_0_1";
	private GreenMail mMail;
	private GreenMailUser mUser;
	private Hub mHub;

	@Before
	public void setUp() throws Throwable {
		// Port 0 with dynamicPort lets the server take any free port; the actual port is read back
		// into IMAPSyncHost below.
		mMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort());
		mMail.start();
		// The mailbox login and password here must match IMAPSyncMailbox and IMAPSyncPassword
		// written below.
		mUser = mMail.setUser("alice@127.0.0.1", "alicebox", "mailpw");
		// the sync is set up when the hub starts with the feature on
		Context context = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the values are in place before the Hub reads the same
		// "settings" preferences at start.
		context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
				.putString("FeatureIMAPSync", "true")
				.putString("IMAPSyncEnabled", "true")
				.putString("IMAPSyncHost", "127.0.0.1:" + mMail.getImap().getPort())
				.putString("IMAPSyncMailbox", "alicebox")
				.putString("IMAPSyncPassword", "mailpw")
				.commit();
		mHub = new Hub(context);
	}

	@After
	public void tearDown() throws Throwable {
		mHub.controller.shutDown();
		mMail.stop();
	}

	/**
	 * Stores one plain-text mail with the given sender, recipient and sent time, and gives that
	 * time as the folder's internal date. The returned value is taken as the mail's folder UID in
	 * the test below.
	 */
	private long store(MailFolder folder, String from, String to, String text, long time) throws Exception {
		MimeMessage mail = new MimeMessage((jakarta.mail.Session) null);
		mail.setFrom(new InternetAddress(from));
		mail.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
		mail.setSentDate(new Date(time));
		mail.setText(text);
		mail.saveChanges();
		return folder.appendMessage(mail, new Flags(), new Date(time));
	}

	/**
	 * Gathers every message of every stored conversation, conversation by conversation, in the
	 * order each session's iterator gives them.
	 */
	private static List<InstantMessage> storedMessages(ImDatabaseHelper db) {
		List<InstantMessage> messages = new ArrayList<InstantMessage>();
		for (ImSession session : db.getAllImConversations()) {
			// The result is not kept; the session's own iterator is read after this call.
			db.getAllConversationMessages(session);
			for (Iterator<InstantMessage> it = session.getInstantMessageIterator(); it.hasNext();) {
				InstantMessage message = it.next();
				// Time-stamp rows are left out so that the list size counts only the synced mails.
				if (message.getMessageType() != EInstantMessageType.TimeStamp)
					messages.add(message);
			}
		}
		return messages;
	}

	/** Alice's account acct1, with IMAP sync on, is created. */
	private void createSyncedAccount() {
		SipServer.addUser("alice", Hub.DOMAIN, "secret");
		Account account = new Account(mHub.settings.getGenericTemplate(EAccountType.Sip));
		account.setAccountName("acct1");
		account.setUserName("alice");
		account.setPassword("secret");
		account.setDomain(Hub.DOMAIN);
		// Per-account switch, on top of the global IMAPSyncEnabled set in setUp.
		account.set(EAccSetting.AccountIMAPSyncEnabled, true);
		mHub.accounts.createAccount(account);
	}

	@Test
	public void aHostWithoutAPortIsReachedOnTheImapPort() {
		mHub.settings.set(ESetting.IMAPSyncHost, "127.0.0.1");
		assertEquals(143, ((IMAPSyncController) mHub.controller.getIMAPSyncCtrl()).getPort());
	}

	@Test
	public void registeringFetchesTheNewImMailsOfTheAccountsFolderOnce() throws Exception {
		createSyncedAccount();
		// The test does not create the folder; the sync makes it once the account exists, so this
		// waits up to 5 seconds for it.
		Hub.idleUntil("no IM folder made", () -> mMail.getManagers().getImapHostManager().getFolder(mUser, FOLDER) != null);
		MailFolder folder = mMail.getManagers().getImapHostManager().getFolder(mUser, FOLDER);
		// One minute apart: bob to alice is expected as Incoming, and alice to bob as Outgoing.
		store(folder, "bob@127.0.0.1", "alice@127.0.0.1", "hi alice", 1000000000000L);
		store(folder, "alice@127.0.0.1", "bob@127.0.0.1", "hi bob", 1000000060000L);

		// Re-registers the account, which the test expects to fetch the new mails in the folder.
		mHub.accounts.changeAccount(mHub.accounts.getAccount("acct1"), true);
		final ImDatabaseHelper db = ImDatabaseHelper.getInstance(mHub.controller);
		Hub.idleUntil("no IM fetched from IMAP", () -> storedMessages(db).size() >= 2);
		List<InstantMessage> messages = storedMessages(db);
		assertEquals("hi alice", messages.get(0).getMessage());
		assertEquals(EInstantMessageType.Incoming, messages.get(0).getMessageType());
		assertEquals("bob@127.0.0.1", messages.get(0).getImSession().getRemoteAddress());
		assertEquals("hi bob", messages.get(1).getMessage());
		assertEquals(EInstantMessageType.Outgoing, messages.get(1).getMessageType());

		// Third mail, one minute after the second; last holds its UID.
		long last = store(folder, "bob@127.0.0.1", "alice@127.0.0.1", "again", 1000000120000L);
		mHub.accounts.changeAccount(mHub.accounts.getAccount("acct1"), true);
		Hub.idleUntil("no new IM fetched from IMAP", () -> storedMessages(db).size() >= 3);
		// The next sync UID is one past the last fetched mail, e.g. UID 3 gives 4. The exact size
		// of 3 below shows that the earlier two mails were not fetched again.
		assertEquals(last + 1, db.getImNextSyncUidForAccount("acct1"));
		messages = storedMessages(db);
		assertEquals(3, messages.size());
		assertEquals("again", messages.get(2).getMessage());
		// the IM tab's row of the synced session names Bob and shows the newest message
		ImSession session = mHub.controller.getImCtrl().getEvents().getAllSessions().iterator().next();
		assertEquals("bob@127.0.0.1", session.getNickname());
		// Polled, because the session's last message can be set after the database rows appear.
		Hub.idleUntil("the newest message not in the session", () -> session.getLastMessage() != null && "again".equals(session.getLastMessage().getMessage()));
	}

	@Test
	public void aMailWithoutSenderIsSkippedAndTheNextOneFetched() throws Exception {
		// Here the folder is made before the account exists, so the first sync after
		// createSyncedAccount sees both mails at once.
		MailFolder folder = mMail.getManagers().getImapHostManager().createMailbox(mUser, FOLDER);
		MimeMessage noSender = new MimeMessage((jakarta.mail.Session) null);
		noSender.setRecipient(Message.RecipientType.TO, new InternetAddress("alice@127.0.0.1"));
		noSender.setText("no sender");
		noSender.saveChanges();
		// Appended directly, because store always sets a From address.
		folder.appendMessage(noSender, new Flags(), new Date(1000000000000L));
		store(folder, "bob@127.0.0.1", "alice@127.0.0.1", "hi alice", 1000000060000L);
		createSyncedAccount();

		final ImDatabaseHelper db = ImDatabaseHelper.getInstance(mHub.controller);
		Hub.idleUntil("the mail after the one without sender not fetched", () -> storedMessages(db).size() >= 1);
		// Only the mail with a sender is expected in the database.
		assertEquals("hi alice", storedMessages(db).get(0).getMessage());
	}
}
