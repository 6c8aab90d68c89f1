/*
 * Covers the IM controller end to end over account "Work" for user alice: IM and SMS sending and
 * receiving through SipServer, typing notifications, unread counts and session order, deletion,
 * and history reloaded after a restart. It also covers authenticated content fetches and the
 * ImSessionHistory save and load tasks. setUp builds a hub with IM presence and SMS enabled and
 * attaches the shared Recorder. It then waits for the first history load before it registers the
 * account. The tests act on the controller, idle the main looper with Hub.idle or Hub.idleUntil,
 * then check the Recorder lines, SipServer's captures or the controller's sessions.
 */
package com.lanvino.common.controller.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;
import com.lanvino.common.controller.im.db.ImDatabaseHelper;
import com.lanvino.common.controller.im.protocols.IImManager.EImErrorType;
import com.lanvino.common.controller.im.protocols.SIPImManager;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.util.BriaError;
import com.lanvino.testsupport.Hub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import sipstack.SipServer;
import sipstack.SipStack;

/**
 * IM and SMS through the hub's IM controller over a SIP account at the stand-in SIP server.
 */
@RunWith(RobolectricTestRunner.class)
public class ImControllerTest {
	/**
	 * Bob's SIP URI, as SipServer takes it for message answers, incoming messages and typing.
	 */
	private static final String BOB = "sip:bob@" + Hub.DOMAIN;

	private Context mContext;
	private Hub mHub;
	private IImCtrlEvents mIm;
	/**
	 * Kept across restarts: start() attaches this same Recorder to each new hub, so events from
	 * before and after a restart go into one list.
	 */
	private final Recorder mRecorder = new Recorder();

	/** What the IM controller tells its observers, one line per event. */
	static class Recorder implements IImCtrlObserver {
		/**
		 * Lines are appended in callback order; the tests look them up with contains.
		 */
		final List<String> events = new ArrayList<String>();

		public void onError(EImErrorType imErrorType, BriaError error, Object errorObject) { events.add("error " + imErrorType); }
		public void onPresenceUpdate(Presence presence) { }
		public void onRemotePartyPresenceUpdate(Presence presence) { }
		public void onUserTyping(ImSession imSession) { events.add("typing " + imSession.getRemoteAddress() + " " + imSession.isUserTyping()); }
		public void onImSessionListChanged() { }
		public void onImSessionDeleted(ImSession imSession) { events.add("deleted " + imSession.getRemoteAddress()); }
		public void onImSessionRead(ImSession imSession) { }
		public void onMessageQueued(InstantMessage instantMessage, String result) { events.add("queued " + instantMessage.getMessage()); }
		/**
		 * Gives lines such as "failed anyone there? eNotFound" after a 404 answer.
		 */
		public void onMessageDeliveryFailed(InstantMessage instantMessage) { events.add("failed " + instantMessage.getMessage() + " " + instantMessage.getErrorType()); }
		public void onMessageReceived(InstantMessage instantMessage) { events.add("received " + instantMessage.getMessage()); }
		public void onMessageSend(InstantMessage instantMessage) { }
		public void onMessageRead(InstantMessage instantMessage) { }
		public void onMessageDeleted(InstantMessage instantMessage) { events.add("message deleted " + instantMessage.getMessage()); }
		public void onUnreadMessageNumberUpdated(int numberOfUnreadMessages, ESessionType sessionType) { events.add("unread " + sessionType + " " + numberOfUnreadMessages); }
		public void onMessagesAddedToSession() { }
		public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) { }
	}

	/** What the IM history file load tells its caller, one line per event. */
	static class LoadRecorder implements ImSessionHistoryCallback {
		final List<String> events = new ArrayList<String>();

		public void loadedSomeSessionsFromFile() { }
		public void finishedLoadSessionsFromFileTask() { events.add("finished"); }
		/**
		 * Only the IM unread count goes into the line; the SMS count is not recorded.
		 */
		public void finishedLoadSessionsFromFileTask(int numberOfImMsgUnread, int numberOfSmsMsgUnread) { events.add("finished " + numberOfImMsgUnread); }
	}

	@Before
	public void setUp() throws InterruptedException {
		mContext = RuntimeEnvironment.getApplication();
		start();
		awaitFirstLoad(mHub);
		mHub.registeredAccount("Work", "alice");
	}

	@After
	public void tearDown() throws Throwable {
		mHub.controller.shutDown();
	}

	/**
	 * Builds a new hub and rebinds mIm to it; setUp and restart both use it, so the IM presence
	 * and SMS settings are set again on every hub. The session type eIM makes getAllActiveSessions
	 * list IM sessions until a test switches it.
	 */
	private void start() {
		mHub = new Hub(mContext);
		mHub.settings.set(ESetting.ImPresence, true);
		mHub.settings.set(ESetting.Sms, true);
		mIm = mHub.controller.getImCtrl().getEvents();
		mIm.setSessionType(ESessionType.eIM);
		mHub.controller.getImCtrl().getObservable().attachObserver(mRecorder);
	}

	/**
	 * Waits for the first start's load of the IM history, which ends by moving the old history
	 * file's messages into the database, as a user's first messages come after it.
	 */
	static void awaitFirstLoad(Hub hub) throws InterruptedException {
		// The load counts as done once the database's "Migration" metadata reads "done".
		Hub.idleUntil("the IM history was not loaded",
				() -> "done".equals(ImDatabaseHelper.getInstance(hub.controller).getMetaData("Migration")));
	}

	/**
	 * Asserts that the controller accepted the message, then idles so the SIP send and its
	 * callbacks have run before the caller checks them.
	 */
	private InstantMessage send(ImSession session, String text) {
		InstantMessage message = new InstantMessage(session, EInstantMessageType.Outgoing, text);
		assertTrue(mIm.sendMessage(message));
		Hub.idle();
		return message;
	}

	@Test
	public void imOverSipIsDeliveredOrFailsWithTheMappedError() {
		ImSession session = mIm.startImSession("Work", "bob", ESessionType.eIM);
		// The domain is appended to the bare user name to form the remote address.
		assertEquals("bob@" + Hub.DOMAIN, session.getRemoteAddress());

		send(session, "hello");
		SipStack.Message sent = SipServer.messagesReceived().get(0);
		assertTrue(sent.to, sent.to.contains("bob@" + Hub.DOMAIN));
		assertEquals("hello", sent.body);
		// On the SIP side the message type is the ordinal of the session type.
		assertEquals(ESessionType.eIM.ordinal(), sent.type);
		assertTrue(mRecorder.events.contains("queued hello"));

		// From here on SipServer answers messages to bob with 404, which the controller reports as
		// eNotFound.
		SipServer.setMessageAnswer(BOB, 404);
		InstantMessage lost = send(session, "anyone there?");
		assertTrue(mRecorder.events.toString(), mRecorder.events.contains("failed anyone there? eNotFound"));
		assertFalse(lost.isDelivered());
	}

	/**
	 * Matches the user part followed by "@", so "bob" does not also match an address such as
	 * "bobby@...". Returns null when no session of that type matches.
	 */
	private ImSession session(String address, ESessionType type) {
		for (ImSession session : mIm.getAllSessions())
			if (session.getRemoteAddress().startsWith(address + "@") && session.getSessionType() == type)
				return session;
		return null;
	}

	/**
	 * Gives each message as "<type> <text>" and skips the TimeStamp entries, for example [Outgoing
	 * hi carol, Incoming hello alice].
	 */
	private List<String> texts(ImSession session) {
		List<String> texts = new ArrayList<String>();
		for (InstantMessage message : mIm.getMessages4Session(session))
			if (message.getMessageType() != EInstantMessageType.TimeStamp)
				texts.add(message.getMessageType() + " " + message.getMessage());
		return texts;
	}

	/** A new start of the application: a new hub, whose IM controller loads the history. */
	private void restart() throws Throwable {
		// The old controller is shut down first, so the new hub's IM controller loads the history
		// from storage.
		mHub.controller.shutDown();
		start();
		Hub.idleUntil("the IM history was not loaded", () -> !mIm.getAllSessions().isEmpty());
		// the load is over once its result, posted when the sessions are in, reached the main thread
		Thread.sleep(100);
		Hub.idle();
	}

	@Test
	public void arrivingImCountsAsUnreadAndPutsItsSessionOnTop() throws InterruptedException {
		send(mIm.startImSession("Work", "carol", ESessionType.eIM), "hi carol");
		// The short sleeps give each step a later time, so the order of sessions by time cannot
		// tie.
		Thread.sleep(5);
		send(mIm.startImSession("Work", "bob", ESessionType.eIM), "hi bob");
		// Bob was messaged last, so his session heads the active list.
		assertEquals("bob@" + Hub.DOMAIN, mIm.getAllActiveSessions().iterator().next().getRemoteAddress());

		Thread.sleep(5);
		// An incoming IM from carol puts her older session back on top.
		assertTrue(SipServer.message("sip:carol@" + Hub.DOMAIN, "Work", "hello alice", "IM"));
		Hub.idle();

		ImSession carol = mIm.getAllActiveSessions().iterator().next();
		assertEquals("carol@" + Hub.DOMAIN, carol.getRemoteAddress());
		assertTrue(mRecorder.events.contains("received hello alice"));
		assertEquals(1, carol.getNumberOfUnreadMessages());
		// The controller's IM total equals carol's one unread message.
		assertEquals(1, mIm.getNumberOfUnreadIMMessages());
		assertEquals("[Outgoing hi carol, Incoming hello alice]", texts(carol).toString());
	}

	@Test
	public void typingIsSentAndShown() {
		ImSession session = mIm.startImSession("Work", "bob", ESessionType.eIM);
		session.setUserTyping(true);
		assertTrue(mIm.sendTypingNotification(session));
		assertEquals(1, SipServer.typingReceived(BOB));

		// Delivers a typing notification from bob to account Work, and the Recorder shows it on
		// the session.
		assertTrue(SipServer.typing(BOB, "Work", true));
		Hub.idle();
		assertTrue(mRecorder.events.contains("typing bob@" + Hub.DOMAIN + " true"));
		SipServer.typing(BOB, "Work", false);
		Hub.idle();
		// The false notification clears the session's typing flag.
		assertFalse(session.isUserTyping());
	}

	@Test
	public void smsIsSentAndReceivedApartFromIm() {
		ImSession sms = mIm.startImSession("Work", "5551234", ESessionType.eSMS);
		send(sms, "on my way");
		SipStack.Message sent = SipServer.messagesReceived().get(0);
		assertTrue(sent.to, sent.to.contains("5551234@" + Hub.DOMAIN));
		assertEquals(ESessionType.eSMS.ordinal(), sent.type);

		// An IM session is used as well, so the test can check that IM and SMS sessions and their
		// unread counts stay apart.
		send(mIm.startImSession("Work", "bob", ESessionType.eIM), "hi bob");
		assertTrue(SipServer.message("sip:5551234@" + Hub.DOMAIN, "Work", "see you", "SMS"));
		Hub.idle();

		assertEquals("[Outgoing on my way, Incoming see you]", texts(sms).toString());
		// The incoming SMS counts only toward the SMS unread total.
		assertEquals(1, mIm.getNumberOfUnreadSMSMessages());
		assertEquals(0, mIm.getNumberOfUnreadIMMessages());
		// setSessionType decides which type getAllActiveSessions lists: with eSMS it lists the
		// very session object started above.
		mIm.setSessionType(ESessionType.eSMS);
		assertEquals(1, mIm.getAllActiveSessions().size());
		assertSame(sms, mIm.getAllActiveSessions().iterator().next());
		mIm.setSessionType(ESessionType.eIM);
		assertEquals("bob@" + Hub.DOMAIN, mIm.getAllActiveSessions().iterator().next().getRemoteAddress());
		assertEquals(1, mIm.getAllActiveSessions().size());
	}

	@Test
	public void historyIsLoadedAfterARestart() throws Throwable {
		send(mIm.startImSession("Work", "bob", ESessionType.eIM), "hello");
		// Not idled at once: the idle inside the following send also runs the delivery of this
		// incoming message.
		SipServer.message(BOB, "Work", "hello alice", "IM");
		send(mIm.startImSession("Work", "5551234", ESessionType.eSMS), "on my way");

		restart();

		ImSession bob = session("bob", ESessionType.eIM);
		assertNotNull(bob);
		assertEquals("[Outgoing hello, Incoming hello alice]", texts(bob).toString());
		// The unread state of the incoming message is kept across the restart.
		assertEquals(1, bob.getNumberOfUnreadMessages());
		assertEquals(1, mIm.getNumberOfUnreadIMMessages());
		assertEquals("[Outgoing on my way]", texts(session("5551234", ESessionType.eSMS)).toString());
	}

	@Test
	public void sessionIsMarkedReadAndMessagesAndSessionsAreDeleted() throws Throwable {
		SipServer.message(BOB, "Work", "one", "IM");
		SipServer.message(BOB, "Work", "two", "IM");
		SipServer.message("sip:carol@" + Hub.DOMAIN, "Work", "three", "IM");
		Hub.idle();
		ImSession bob = session("bob", ESessionType.eIM);
		// Three incoming messages are unread: two from bob and one from carol.
		assertEquals(3, mIm.getNumberOfUnreadIMMessages());

		mIm.markImSessionAsRead(bob);
		assertEquals(0, bob.getNumberOfUnreadMessages());
		// Marking bob's session read leaves only carol's message unread.
		assertEquals(1, mIm.getNumberOfUnreadIMMessages());
		// get(1) is the message "one", as the "message deleted one" line checked next confirms.
		InstantMessage one = mIm.getMessages4Session(bob).get(1);
		assertTrue(mIm.deleteMessage(one));
		assertTrue(mRecorder.events.contains("message deleted one"));
		assertTrue(mIm.deleteImSession(session("carol", ESessionType.eIM)));
		// The session is deleted asynchronously, so the test waits for its observer line before
		// restarting.
		Hub.idleUntil("the session was not deleted", () -> mRecorder.events.contains("deleted carol@" + Hub.DOMAIN));

		restart();
		// After the restart only bob's session is left, holding just "two", and no message is
		// unread, so the read mark and both deletions were stored.
		assertEquals(1, mIm.getAllSessions().size());
		bob = session("bob", ESessionType.eIM);
		assertEquals("[Incoming two]", texts(bob).toString());
		assertEquals(0, mIm.getNumberOfUnreadIMMessages());
	}

	/**
	 * Serves a content fetch at host with a Basic challenge, and gives the Authorization header of
	 * the request that follows on the connection; null when the connection ends without one.
	 */
	private String answerToChallenge(String host) throws IOException {
		// Binds a free port (0) on the domain's address with a backlog of one. The 5-second
		// timeouts make accept and the reads throw instead of hanging when no request arrives.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(Hub.DOMAIN))) {
			server.setSoTimeout(5000);
			// Asks the SIP IM manager to fetch a URL on that port for account Work; only the host
			// part differs between calls.
			SIPImManager.getInstance().OnContentFetch(mHub.accounts.getAccount("Work").getId(), "http://" + host + ":" + server.getLocalPort() + "/list", "1");
			try (Socket socket = server.accept()) {
				socket.setSoTimeout(5000);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
				while (!in.readLine().isEmpty());
				// Answers with 401, a Basic challenge and Content-Length 0, so the same connection
				// can carry the retried request.
				socket.getOutputStream().write("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"content\"\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				// Scans the next request's headers; the loop also ends when the connection closes
				// (null) or the headers end without an Authorization line.
				for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
					if (line.startsWith("Authorization: "))
						return line;
				return null;
			}
		}
	}

	@Test
	public void contentIsFetchedWithTheAccountsCredentialsOnlyFromItsOwnHost() throws IOException {
		// The expected header carries the account's user and domain plus its password, as
		// user:password in Base64.
		String basic = "Basic " + Base64.getEncoder().encodeToString("alice@127.0.0.1:secret".getBytes(StandardCharsets.US_ASCII));
		assertEquals("Authorization: " + basic, answerToChallenge(Hub.DOMAIN));
		// The same server reached under the name "localhost" is not the account's host, so no
		// credentials are sent and the result is null.
		assertNull(answerToChallenge("localhost"));
	}

	@Test
	public void loadAndSaveAskedForDuringASaveBothRun() throws InterruptedException {
		ImSessionHistory history = ImSessionHistory.getInstance(mHub.controller);
		LoadRecorder load = new LoadRecorder();
		// The IM update lock is held across all three calls and released after them, so the load
		// and the second save are asked for while the first save is still pending.
		mIm.getImUpdateLock().lock();
		history.saveImSessionList();
		history.loadImSessionList(new ConcurrentHashMap<String, ImSession>(), load);
		history.saveImSessionList();
		mIm.getImUpdateLock().unlock();

		Hub.idleUntil("the load did not run", () -> !load.events.isEmpty());
		// The second save counts as finished once mSaveImSessionsTask is null again.
		Hub.idleUntil("the second save did not run", () -> history.mSaveImSessionsTask == null);
	}

	@Test
	public void aLoadCanBeAskedForAgainAfterOneIsCancelled() throws InterruptedException {
		ImSessionHistory history = ImSessionHistory.getInstance(mHub.controller);
		LoadRecorder load = new LoadRecorder();
		mIm.getImUpdateLock().lock();
		history.loadImSessionList(new ConcurrentHashMap<String, ImSession>(), load);
		// The load is cancelled while the lock is still held; the wait below shows that a
		// cancelled load still reports that it finished.
		history.cancelLoadTask();
		mIm.getImUpdateLock().unlock();
		Hub.idleUntil("the cancelled load did not end", () -> !load.events.isEmpty());

		history.loadImSessionList(new ConcurrentHashMap<String, ImSession>(), load);
		// Two lines: one from the cancelled load and one from the new load.
		Hub.idleUntil("the new load did not run", () -> load.events.size() == 2);
	}

	/** Loads the IM history file into a new map, as a start's migration does. */
	private ConcurrentHashMap<String, ImSession> loadHistory() throws InterruptedException {
		ConcurrentHashMap<String, ImSession> sessions = new ConcurrentHashMap<String, ImSession>();
		LoadRecorder load = new LoadRecorder();
		ImSessionHistory.getInstance(mHub.controller).loadImSessionList(sessions, load);
		Hub.idleUntil("the IM history file was not loaded", () -> !load.events.isEmpty());
		return sessions;
	}

	@Test
	public void aSavedMessageKeepsItsLineBreaks() throws InterruptedException {
		// The text holds a newline, to check that saving and loading the history file keeps it
		// inside the message.
		send(mIm.startImSession("Work", "bob", ESessionType.eIM), "line one\nline two");
		ImSessionHistory history = ImSessionHistory.getInstance(mHub.controller);
		history.saveImSessionList();
		Hub.idleUntil("the IM history was not saved", () -> history.mSaveImSessionsTask == null);

		// Bob's is the only session saved, so the first value of the map is his.
		ImSession bob = loadHistory().values().iterator().next();
		assertEquals("line one\nline two", bob.getInstantMessageIterator().next().getMessage());
	}

	@Test
	public void sessionsOfAGoneAccountOrWithoutAnAddressAreSkippedWithTheirMessages() throws Throwable {
		String sep = "#!#!#";
		// Three sessions, each with one message: one under account "Old", which is not registered;
		// one under "Work" whose address field is a single space; and bob's under "Work".
		String file = "#B#\n"
				+ "#S#" + sep + "Old" + sep + "1" + sep + "carol@" + Hub.DOMAIN + sep + "0" + sep + " " + sep + " \n"
				+ "#M#" + sep + "0" + sep + "for old" + sep + "1000" + sep + "1000" + sep + "0" + sep + " \n"
				+ "#L#\n"
				+ "#S#" + sep + "Work" + sep + "1" + sep + " " + sep + "0" + sep + " " + sep + " \n"
				+ "#M#" + sep + "0" + sep + "for no one" + sep + "2000" + sep + "2000" + sep + "0" + sep + " \n"
				+ "#L#\n"
				+ "#S#" + sep + "Work" + sep + "1" + sep + "bob@" + Hub.DOMAIN + sep + "0" + sep + " " + sep + " \n"
				+ "#M#" + sep + "0" + sep + "for bob" + sep + "3000" + sep + "3000" + sep + "0" + sep + " \n"
				+ "#L#\n#E#";
		// Written to the app's private files under the name the load reads, replacing any content
		// there.
		try (FileOutputStream out = mContext.openFileOutput("ImHistory{}.dat", Context.MODE_PRIVATE)) {
			out.write(file.getBytes("UTF-8"));
		}

		ConcurrentHashMap<String, ImSession> sessions = loadHistory();
		// Only bob's session is loaded, and of the three messages only his.
		assertEquals(1, sessions.size());
		ImSession bob = sessions.values().iterator().next();
		assertEquals("bob@" + Hub.DOMAIN, bob.getRemoteAddress());
		List<String> texts = new ArrayList<String>();
		for (Iterator<InstantMessage> it = bob.getInstantMessageIterator(); it.hasNext();)
			texts.add(it.next().getMessage());
		assertEquals("[for bob]", texts.toString());
	}
}
