/*
 * Exercises the buddy controller end to end through the Hub: tests put users, rosters, vCards and
 * presence on XmppServer and SipServer, drive the controller through IBuddyCtrlEvents, then check
 * both the controller's state and what the servers recorded. setUp registers three XMPP users,
 * builds a fresh Hub with IM presence on, and attaches an observer that turns each callback into
 * one text line in mEvents, so tests assert on callbacks by matching strings. SIP buddies need a
 * phone book contact with an extension, which erinWithExtension saves and waits for. The SIP
 * presence tests restart the hub through erinSubscribedAtANewStart, which calls setUp a second
 * time.
 */
package com.lanvino.common.controller.contact.buddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.testsupport.Hub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import contactsprovider.ContactsProvider;
import sipstack.SipServer;
import xmpp.XmppServer;

/**
 * Buddies, buddy requests and presence through the hub, with the XMPP and SIP stand-ins playing
 * the other users.
 */
@RunWith(RobolectricTestRunner.class)
public class BuddyControllerTest {
	/**
	 * All addresses share Hub.DOMAIN, so buddy lookups match the server's users; setUp registers
	 * only ALICE, BOB and CAROL, and DAVE is added by the one test that has him subscribe.
	 */
	private static final String ALICE = "alice@" + Hub.DOMAIN;
	private static final String BOB = "bob@" + Hub.DOMAIN;
	private static final String CAROL = "carol@" + Hub.DOMAIN;
	private static final String DAVE = "dave@" + Hub.DOMAIN;

	private Hub mHub;
	private IBuddyCtrlEvents mBuddies;
	/**
	 * Each observer callback adds one line here, such as "requests 2/2" or "presence <address>
	 * eAvailable"; setup steps add lines too, so tests clear it before the step whose callbacks
	 * they check.
	 */
	private final List<String> mEvents = new ArrayList<String>();

	@Before
	public void setUp() {
		// Registered before the Hub is built, so the controllers it creates find a contacts
		// provider at ContactsContract.AUTHORITY.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		XmppServer.addUser(ALICE, "pw");
		XmppServer.addUser(BOB, "pw");
		XmppServer.addUser(CAROL, "pw");
		mHub = new Hub(RuntimeEnvironment.getApplication());
		// the user has IM and presence on
		mHub.settings.set(ESetting.ImPresence, true);
		IRealCtrlBase<IBuddyCtrlObserver, IBuddyCtrlEvents> ctrl = mHub.controller.getBuddyCtrl();
		// onSubscriptionRequest and onRCShuttingDown record nothing, so no test can assert on them
		// through mEvents.
		ctrl.getObservable().attachObserver(new IBuddyCtrlObserver() {
			public void onBuddyListUpdated() { mEvents.add("list"); }
			public void onBuddyPresenceChanged(Presence presence) { mEvents.add("presence " + presence.getAddress() + " " + presence.getStatus()); }
			public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType filterType) { mEvents.add("filter " + filterType); }
			public void onSubscriptionRequest() { }
			// Recorded as new/all; two unseen incoming requests give the line "requests 2/2".
			public void onBuddyRequestNumberChanged(int newRequestCount, int allRequestsCount) { mEvents.add("requests " + newRequestCount + "/" + allRequestsCount); }
			public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> rc) { }
		});
		// Re-read each time setUp runs, so after a restart it belongs to the newest hub.
		mBuddies = ctrl.getEvents();
	}

	@After
	public void tearDown() throws Throwable {
		// After erinSubscribedAtANewStart the first hub is already shut down and mHub refers to
		// the second one, which is the one this shuts down.
		mHub.controller.shutDown();
	}

	/**
	 * Erin in the phone book with her extension on the SIP account Work, saved as the contact edit
	 * screen saves it; returns her contact id once the buddy list has taken her in.
	 */
	private int erinWithExtension() throws InterruptedException {
		ContactFullInfo erin = new ContactFullInfo();
		erin.setFirstName("Erin");
		erin.setLastName("Lake");
		erin.setExtension("erin");
		erin.setDomain(Hub.DOMAIN);
		// The account name has to match the SIP account the buddy is later added on, since SIP
		// buddies are looked up by address and account name ("Work" in the tests).
		erin.setAccount("Work");
		erin.addPhone(PhoneNumber.EPhoneNumberType.ePhoneNumber, Phone.TYPE_MOBILE, null, "5550120", true, null);
		// A one-element array, so the anonymous observer can set a flag that the wait condition
		// below reads; captured locals must be effectively final.
		final boolean[] reloaded = new boolean[1];
		mHub.controller.getContactsCtrl().getObservable().attachObserver(new IContactsCtrlObserver() {
			public void onContactListChanged() { }
			public void onContactsLoaded() { }
			// Only this callback sets the flag, so the wait ends once the phone numbers are
			// updated, not merely when the list changes.
			public void onPhoneNumberListUpdated() { reloaded[0] = true; }
			public void onContactDeleted() { }
			public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> rc) { }
		});
		// saveContactData runs on an empty object with the filled-in one as argument, as the edit
		// screen does; the empty object then carries the new contact's id.
		ContactFullInfo saved = new ContactFullInfo();
		assertTrue(saved.saveContactData(erin));
		Hub.idleUntil("contacts reloaded", () -> reloaded[0]);
		return saved.getId();
	}

	/** Alice's XMPP account, connected, with Bob on her roster. */
	private void aliceWithBob() {
		// The roster entry exists before the account is created, so BOB is already on the roster
		// when the account connects.
		XmppServer.addContact(ALICE, BOB, "Bob", true);
		mHub.xmppAccount("Chat", "alice", "pw");
	}

	@Test
	public void aBuddysVCardReachesItsBuddy() {
		// The last vCard field holds a phone number as "Cell +1..."; the lookup by phone number
		// below passes only if that number is taken from the vCard.
		XmppServer.setVCard(BOB, "Bob Stone", "Bob", "Stone", "Example Inc", "bob@example.org", null, "Cell +16045550100");
		aliceWithBob();

		// getVCard is only on XmppBuddy, hence the cast; a buddy on an XMPP account is expected to
		// be of that type.
		VCard vCard = ((XmppBuddy) mBuddies.getBuddy(BOB, "Chat")).getVCard();
		assertNotNull(vCard);
		assertEquals("Example Inc", vCard.getOrganization());
		assertEquals(BOB, mBuddies.getXmppBuddyByPhoneNumber("+16045550100").getImAddress());
	}

	@Test
	public void aBuddyWithoutANameIsShownByItsVCardsFamilyName() {
		// Only the family name is set; with an empty roster name the display name has to fall back
		// to it.
		XmppServer.setVCard(BOB, null, null, "Stone", null, null, null);
		XmppServer.addContact(ALICE, BOB, "", true);
		mHub.xmppAccount("Chat", "alice", "pw");

		assertEquals("Stone", mBuddies.getBuddy(BOB, "Chat").getDisplayName());
	}

	@Test
	public void xmppAndSipBuddiesAreAddedAndRemoved() throws InterruptedException {
		aliceWithBob();
		// Arguments are account name, user part without domain, -1 for no phone book contact,
		// roster name and request text; the server then shows the roster name and a pending
		// request at CAROL.
		assertTrue(mBuddies.addNewBuddyWithName("Chat", "carol", -1, "Carol", "hi", EAccountType.Xmpp));
		Hub.idle();
		assertEquals("Carol", XmppServer.rosterName(ALICE, CAROL));
		assertTrue(XmppServer.requests(CAROL).contains(ALICE));
		assertNotNull(mBuddies.getBuddy(CAROL, "Chat"));

		// a SIP buddy is a phone book contact with an extension on the account
		mHub.registeredAccount("Work", "dave");
		int erin = erinWithExtension();
		// Unlike the XMPP call, the SIP address carries its domain and the phone book contact id
		// that erinWithExtension returned.
		assertTrue(mBuddies.addNewBuddyWithName("Work", "erin@" + Hub.DOMAIN, erin, "Erin", "", EAccountType.Sip));
		IBuddy sipBuddy = mBuddies.getBuddy("erin@" + Hub.DOMAIN, "Work");
		assertEquals(IBuddy.EBuddyType.SIP, sipBuddy.getBuddyType());
		// The SIP buddy counts as subscribed right after being added, with no request round trip.
		assertTrue(sipBuddy.getPresence().isSubscribed());

		mBuddies.removeBuddy("Chat", BOB);
		Hub.idle();
		assertNull(mBuddies.getBuddy(BOB, "Chat"));
		// -1 is what XmppServer.subscription reports once BOB is off the roster on the server as
		// well.
		assertEquals(-1, XmppServer.subscription(ALICE, BOB));
		// Two buddies remain: CAROL on Chat and the SIP buddy on Work.
		assertEquals(2, mBuddies.getListOfBuddies().size());
	}

	@Test
	public void incomingRequestsAreAcceptedOrBlockedAndCountedForTheStatusBar() {
		aliceWithBob();
		// Two users not on the roster subscribe and become incoming requests; DAVE has to exist on
		// the server before he can subscribe.
		XmppServer.subscribe(CAROL, ALICE, "Carol");
		XmppServer.addUser(DAVE, "pw");
		XmppServer.subscribe(DAVE, ALICE, "Dave");
		Hub.idle();

		assertEquals(2, mBuddies.getBuddyRequestsCount());
		assertEquals(2, mBuddies.getNewRequestsCount());
		// Both requests are unseen when counted, so the observer gets 2 new out of 2 in all.
		assertTrue(mEvents.contains("requests 2/2"));
		mBuddies.setAllBuddyRequestsSeen();
		// Marking requests seen zeroes the new count that the status bar shows.
		assertEquals(0, mBuddies.getNewRequestsCount());

		List<BuddyRequest> requests = mBuddies.getBuddyRequestsList(IBuddyRequest.EBuddyRequestType.Xmpp);
		// The list order decides who gets which answer; the assertions below expect CAROL, who
		// subscribed first, to be the accepted one.
		mBuddies.handleXmppResponse(requests.get(0), IBuddyRequest.EXmppResponseType.Accept);
		mBuddies.handleXmppResponse(requests.get(1), IBuddyRequest.EXmppResponseType.Block);
		Hub.idle();

		assertEquals(0, mBuddies.getBuddyRequestsCount());
		assertTrue(XmppServer.subscription(CAROL, ALICE) >= 4);
		// No request is left open on the server once both have been answered.
		assertTrue(XmppServer.requests(ALICE).isEmpty());
	}

	/**
	 * Dave's account Work, Erin in the phone book with an extension, then a new start: the buddy
	 * list takes Erin from the phone book, and the account's registration subscribes to her
	 * presence; the stack's report of the old registration's end, which comes after the hub has
	 * gone, is dropped.
	 */
	private void erinSubscribedAtANewStart() throws Throwable {
		mHub.registeredAccount("Work", "dave");
		erinWithExtension();
		mHub.controller.shutDown();
		Hub.idle();
		// setUp reassigns mHub and mBuddies to a new Hub, so the rest of the test reaches the
		// restarted controller; mEvents keeps lines from both hubs until it is cleared.
		setUp();
	}

	@Test
	public void aSipBuddysPresenceReachesTheListAfterTheStacksDelay() throws Throwable {
		erinSubscribedAtANewStart();
		// Drops the lines the restart produced, so the checks below see only this presence change.
		mEvents.clear();

		assertTrue(SipServer.buddyState("erin@" + Hub.DOMAIN, 1, 0, "in a meeting", null));
		Hub.idle();
		// Right after the report, even with the looper idle, the presence must not yet have
		// reached the observer, because the controller holds it back for a delay.
		assertFalse(mEvents.toString(), mEvents.contains("presence erin@" + Hub.DOMAIN + " eAvailable"));
		// Advancing the main looper's clock by 300 ms runs the delayed delivery; the controller's
		// delay has to stay below this for the assertions to pass.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

		Presence presence = mBuddies.getBuddy("erin@" + Hub.DOMAIN, "Work").getPresence();
		assertEquals(EPresenceStatus.eAvailable, presence.getStatus());
		// getRealPresenceNote returns the note the stack reported.
		assertEquals("in a meeting", presence.getRealPresenceNote());
		assertTrue(mEvents.contains("presence erin@" + Hub.DOMAIN + " eAvailable"));
	}

	@Test
	public void aSipBuddysPresenceWithoutANoteReachesTheList() throws Throwable {
		erinSubscribedAtANewStart();

		// A null note must not stop the status from being applied.
		assertTrue(SipServer.buddyState("erin@" + Hub.DOMAIN, 1, 0, null, null));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(EPresenceStatus.eAvailable, mBuddies.getBuddy("erin@" + Hub.DOMAIN, "Work").getPresence().getStatus());
	}

	@Test
	public void myPresenceAndNoteArePublished() {
		aliceWithBob();
		mHub.registeredAccount("Work", "dave");
		IImCtrlEvents im = mHub.controller.getImCtrl().getEvents();

		// Both constructor arguments are null, since this presence describes the user's own status
		// rather than a buddy's.
		Presence mine = new Presence(null, null);
		mine.setStatus(EPresenceStatus.eBusy);
		mine.setPresenceNote("at lunch");
		// One update is expected to reach both the XMPP server and the SIP account's publication.
		im.updatePresence(mine, false);
		Hub.idle();

		// The XMPP server stores the status by its numeric id.
		assertEquals(EPresenceStatus.eBusy.getId(), XmppServer.presence(ALICE));
		assertEquals("at lunch", XmppServer.presenceNote(ALICE));
		Object[] published = SipServer.publishedPresence("Work");
		assertNotNull(published);
		// The published presence is an array of values; the test only requires the note to be
		// among them and prints the array if it is not.
		assertTrue(java.util.Arrays.toString(published), java.util.Arrays.asList(published).contains("at lunch"));
	}

	@Test
	public void theFilterShowsAllOrOnlyOnlineBuddies() {
		XmppServer.addContact(ALICE, CAROL, "Carol", true);
		// BOB is online before the account connects and CAROL has no presence, so only BOB counts
		// as online.
		XmppServer.setPresence(BOB, EPresenceStatus.eAvailable.getId(), null);
		aliceWithBob();

		// The filter change reaches the observer at once, with no idle in between.
		mBuddies.setBuddyFilterType(IBuddyCtrlEvents.EBuddyFilterType.eOnline);
		assertTrue(mEvents.contains("filter eOnline"));
		// getListOfBuddies ignores the filter and still lists both roster entries.
		assertEquals(2, mBuddies.getListOfBuddies().size());
		List<IBuddy> online = mBuddies.getListOfOnlineBuddies();
		assertEquals(1, online.size());
		assertEquals(BOB, online.get(0).getImAddress());

		// Bob goes offline: the change reaches the list
		mEvents.clear();
		XmppServer.setPresence(BOB, XmppServer.OFFLINE, null);
		Hub.idle();
		assertTrue(mEvents.toString(), mEvents.contains("presence " + BOB + " eOffline"));
		assertEquals(0, mBuddies.getListOfOnlineBuddies().size());
	}
}
