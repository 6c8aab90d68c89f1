/*
 * Drives the IM controller against an XMPP server running in the same process. setUp builds a hub
 * with IM presence on, records controller events and waits for the controller's first load. It
 * then registers three users with Bob on Alice's roster and adds an XMPP account named Chat logged
 * in as alice. Each test acts through the controller's events interface and checks both what the
 * server received and what the session or recorder shows, idling the hub after each step so queued
 * work has run.
 */
package com.lanvino.common.controller.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.testsupport.Hub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import xmpp.XmppServer;

/**
 * IM and group chat through the hub's IM controller over an XMPP account at the stand-in XMPP
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppImTest {
	private static final String ALICE = "alice@" + Hub.DOMAIN;
	private static final String BOB = "bob@" + Hub.DOMAIN;
	private static final String CAROL = "carol@" + Hub.DOMAIN;

	private Hub mHub;
	private IImCtrlEvents mIm;
	/**
	 * Collects controller callbacks as strings such as "queued hi bob" or "typing <jid> true",
	 * which the tests search for.
	 */
	private final ImControllerTest.Recorder mRecorder = new ImControllerTest.Recorder();

	@Before
	public void setUp() throws InterruptedException {
		mHub = new Hub(RuntimeEnvironment.getApplication());
		mHub.settings.set(ESetting.ImPresence, true);
		mIm = mHub.controller.getImCtrl().getEvents();
		mHub.controller.getImCtrl().getObservable().attachObserver(mRecorder);
		ImControllerTest.awaitFirstLoad(mHub);
		// Users and roster are set up before the account is added, so its login already finds Bob
		// as a buddy named "Bob".
		XmppServer.addUser(ALICE, "secret");
		XmppServer.addUser(BOB, "secret");
		XmppServer.addUser(CAROL, "secret");
		XmppServer.addContact(ALICE, BOB, "Bob", true);
		mHub.xmppAccount("Chat", "alice", "secret");
	}

	@After
	public void tearDown() throws Throwable {
		mHub.controller.shutDown();
	}

	private static List<String> texts(List<XmppServer.Message> messages) {
		List<String> texts = new ArrayList<String>();
		for (XmppServer.Message message : messages)
			texts.add(message.body);
		return texts;
	}

	/**
	 * Idles the hub before returning so the server's inbox is filled when the caller looks;
	 * returns what sendMessage reported.
	 */
	private boolean send(ImSession session, String text) {
		boolean sent = mIm.sendMessage(new InstantMessage(session, EInstantMessageType.Outgoing, text));
		Hub.idle();
		return sent;
	}

	@Test
	public void chatWithABuddyGoesBothWays() {
		ImSession session = mIm.startImSession("Chat", BOB, ESessionType.eIM);
		assertEquals("Bob", session.getNickname());

		assertTrue(send(session, "hi bob"));
		assertEquals("[hi bob]", texts(XmppServer.messagesReceived(BOB)).toString());
		assertTrue(mRecorder.events.contains("queued hi bob"));

		XmppServer.message(BOB, ALICE, "hi alice");
		Hub.idle();
		assertEquals("hi alice", session.getLastMessage().getMessage());
		// Only Bob's reply counts as unread; Alice's own outgoing text does not.
		assertEquals(1, mIm.getNumberOfUnreadIMMessages());

		// Typing is flagged on the session first; the server then counts one notification to Bob
		// from Alice.
		session.setUserTyping(true);
		assertTrue(mIm.sendTypingNotification(session));
		assertEquals(1, XmppServer.typingReceived(BOB, ALICE));
		XmppServer.typing(BOB, ALICE, true);
		Hub.idle();
		assertTrue(mRecorder.events.contains("typing " + BOB + " true"));
	}

	@Test
	public void groupChatRoomIsCreatedInvitedToAndTalkedIn() {
		ImSession room = mIm.startGroupChatSession("Chat", BOB, "alice", ESessionType.eIM);
		String roomId = room.getMUCRoom();
		assertTrue(roomId, roomId.endsWith("@conference." + Hub.DOMAIN));

		assertTrue(mIm.createMUCRoom(room, "Team", "Plans"));
		assertEquals("[" + ALICE + "]", XmppServer.roomMembers(roomId).toString());
		// Invitees go in as one list-form string, and the server records both.
		assertTrue(mIm.sendInvite(room, "[" + BOB + ", " + CAROL + "]"));
		assertEquals("[" + BOB + ", " + CAROL + "]", XmppServer.invited(roomId).toString());

		XmppServer.join(BOB, roomId);
		assertTrue(send(room, "welcome"));
		assertEquals("[welcome]", texts(XmppServer.messagesReceived(BOB)).toString());
		XmppServer.message(BOB, roomId, "thanks");
		Hub.idle();
		// Room messages read back with the sender's local part in front, so Bob's "thanks" becomes
		// "bob: thanks".
		assertEquals("bob: thanks", room.getLastMessage().getMessage());

		// Deleting the session leaves the room, so Alice is no longer a member.
		assertTrue(mIm.deleteImSession(room));
		assertFalse(XmppServer.roomMembers(roomId).contains(ALICE));
	}
}
