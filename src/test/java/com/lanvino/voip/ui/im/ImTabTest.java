/*
 * Drives instant messaging through the main activity's IM tab under Robolectric, with XmppServer
 * sending and receiving Bob's side, and checks both what the user sees and what reaches the
 * servers. setUp starts the program twice. The first start accepts the opening dialog and turns IM
 * and presence on, and the second start shows the IM tab; setUp then creates Alice's XMPP account.
 * Each test works through the screen in the details container, reads list rows through shown(),
 * and waits with Hub.idle or Hub.idleUntil because replies arrive asynchronously. tearDown shuts
 * the controller down and clears the service's static fields so the next test builds a new
 * service.
 */
package com.lanvino.voip.ui.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.testsupport.Hub;
import com.lanvino.testsupport.Program;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contact.ContactListScreen;
import com.lanvino.voip.ui.contact.ContactsEditScreen;
import com.lanvino.voip.ui.contact.ContactsViewScreen;
import com.lanvino.voip.ui.contact.ViewVCardBuddy;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StBarUICtrl;
import com.solmetro.gd.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sipstack.SipServer;
import smsstore.SmsStoreServer;
import xmpp.XmppServer;

/**
 * Instant messages from the program's start, through the IM tab, with the XMPP stand-in playing
 * the other user. Accounts are enabled only while the base licence is held.
 */
@RunWith(RobolectricTestRunner.class)
public class ImTabTest {
	/**
	 * Addresses of the two XMPP users, both in Hub.DOMAIN, which is also the domain Alice's
	 * account is created in below.
	 */
	private static final String ALICE = "alice@" + Hub.DOMAIN;
	private static final String BOB = "bob@" + Hub.DOMAIN;

	/**
	 * The activity from the latest start; it is reassigned at every restart, so the helpers read
	 * the current one.
	 */
	private MainActivity mMain;

	@Before
	public void setUp() {
		// The users and Alice's contact entry for Bob, named "Bob", exist before the program
		// starts; later tests expect Bob to be the one buddy offered and "Bob" to be his card
		// name.
		XmppServer.addUser(ALICE, "pw");
		XmppServer.addUser(BOB, "pw");
		XmppServer.addContact(ALICE, BOB, "Bob", true);
		// First start with the base licence held; it opens a dialog, whose positive button is
		// pressed on the next line.
		mMain = Program.start(RuntimeEnvironment.getApplication(), ELicenseType.eBaseLicense);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work queued by the start and the click before the setting is changed.
		Hub.idle();
		// the user has turned IM and presence on, which shows the IM tab from the next start
		hub().getSettingsCtrl().getEvents().set(ESetting.ImPresence, true);
		// The controller is shut down so that the next start reads ImPresence. shutDown may throw
		// a Throwable, which is wrapped in an AssertionError because setUp declares no checked
		// exception.
		try {
			hub().shutDown();
		} catch (Throwable e) {
			throw new AssertionError(e);
		}
		// Second start, which now shows the IM tab.
		mMain = Program.start(RuntimeEnvironment.getApplication(), ELicenseType.eBaseLicense);
		Hub.idle();
		// Alice's XMPP account
		Account account = new Account(hub().getSettingsCtrl().getEvents().getGenericTemplate(EAccountType.Xmpp));
		account.setAccountName("Chat");
		account.setUserName("alice");
		account.setPassword("pw");
		account.setDomain(Hub.DOMAIN);
		// The account is built from the settings' generic XMPP template with the password given to
		// the server above; Hub.idle runs the work its creation queued.
		hub().getAccountsCtrl().getEvents().createAccount(account);
		Hub.idle();
	}

	@After
	public void tearDown() throws Throwable {
		hub().shutDown();
		// The service's static fields outlive a test in the same JVM, so the instance and the
		// foreground flag are cleared for the next test's service.
		ReflectionHelpers.setStaticField(BriaVoipService.class, "smInstance", null);
		ReflectionHelpers.setStaticField(BriaVoipService.class, "mbStartForeGround", false);
	}

	/**
	 * Reaches the running Controller through the service's static instance field, read by
	 * reflection; if no service has been created, the null instance makes the call throw a
	 * NullPointerException.
	 */
	private Controller hub() {
		return (Controller) ((BriaVoipService) ReflectionHelpers.getStaticField(BriaVoipService.class, "smInstance")).GetController();
	}

	/**
	 * The screen in the details container, where every IM, conversation and contact screen in
	 * these tests appears.
	 */
	private BaseScreen details() {
		return mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
	}

	/**
	 * Searches only the details screen's layout, so the id must belong to that screen; an id found
	 * nowhere there gives null.
	 */
	private View view(int id) {
		return details().getScreenLayout().findViewById(id);
	}

	/**
	 * The fourth child of the navigation bar is taken as the IM tab; child 0 is the tab the first
	 * test returns to.
	 */
	private View imTab() {
		return ((ViewGroup) mMain.findViewById(R.id.navigation_control)).getChildAt(3);
	}

	/** The rows of a list, each as the text of the view id shows in it. */
	private List<String> shown(int list, int text) {
		ListView view = (ListView) view(list);
		// A ListView creates its row views only during layout, so the list is measured and laid
		// out at 480 by 2000 pixels before reading; only rows that fit in that height are
		// returned.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 2000);
		List<String> rows = new ArrayList<String>();
		// Rows are read in screen order, each from the TextView with the given id inside the row.
		for (int i = 0; i < view.getChildCount(); i++)
			rows.add(((TextView) view.getChildAt(i).findViewById(text)).getText().toString());
		return rows;
	}

	private void back() {
		// Sends only the Back key-down event to the activity, then runs the queued work so the
		// screen change is finished when back() returns.
		mMain.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Hub.idle();
	}

	/** Picks the item labelled label from the first listed session's menu. */
	private void sessionMenu(int label) {
		((ListView) view(R.id.im_session_screen_lvSessionList)).getChildAt(0).performLongClick();
		// The long click opens the first row's menu; Hub.idle lets the menu appear before
		// Program.choose picks the item by its localized title.
		Hub.idle();
		Program.choose(mMain.getString(label));
	}

	@Test
	public void aMessageArrivesIsCountedReadAndAnswered() throws InterruptedException {
		// the user has looked at the IM tab and gone back to the phone tab
		imTab().findViewById(R.id.ibTabButton).performClick();
		Hub.idle();
		((ViewGroup) mMain.findViewById(R.id.navigation_control)).getChildAt(0).findViewById(R.id.ibTabButton).performClick();
		Hub.idle();

		// Bob's message arrives while the other tab is shown, so the IM tab's indicator is
		// expected to become visible with the count 1.
		XmppServer.message(BOB, ALICE, "hi alice");
		TextView unread = (TextView) imTab().findViewById(R.id.tvTabIndicator);
		// idleUntil keeps running queued work until the condition holds; the string describes the
		// state being waited for.
		Hub.idleUntil("unread shown", () -> unread.getVisibility() == View.VISIBLE && "1".equals(unread.getText().toString()));
		NotificationManager notifications = (NotificationManager) mMain.getSystemService(Context.NOTIFICATION_SERVICE);
		// The unread-IM notification is looked up under the ordinal of UnreadIM in the status bar
		// controller's enum, which the test takes as its notification id.
		int unreadIm = StBarUICtrl.eNotificationType.UnreadIM.ordinal();
		assertNotNull(shadowOf(notifications).getNotification(unreadIm));

		imTab().findViewById(R.id.ibTabButton).performClick();
		Hub.idle();
		assertTrue(details() instanceof ImListScreen);
		// The label captures the rows at call time, while the condition re-reads the list on every
		// check because each layout creates the rows anew.
		Hub.idleUntil("session listed: " + shown(R.id.im_session_screen_lvSessionList, R.id.im_session_item_tvLastMessage),
				() -> shown(R.id.im_session_screen_lvSessionList, R.id.im_session_item_tvLastMessage).contains("hi alice"));
		ListView sessions = (ListView) view(R.id.im_session_screen_lvSessionList);
		// Clicking the first row, with position 0 and id 0, opens that session's conversation.
		sessions.performItemClick(sessions.getChildAt(0), 0, 0);
		Hub.idle();
		assertTrue(details() instanceof ImConversationScreen);
		assertTrue(shown(R.id.lvImMessages, R.id.tvImMessageText).contains("hi alice"));
		// Opening the conversation is expected to mark the message read, which hides the indicator
		// and removes the notification.
		Hub.idleUntil("read", () -> unread.getVisibility() != View.VISIBLE);
		assertNull(shadowOf(notifications).getNotification(unreadIm));

		((EditText) view(R.id.etImMessage)).setText("hi bob");
		view(R.id.bImSend).performClick();
		Hub.idle();
		// XmppServer records the messages Bob receives; get(0) is the first of them.
		assertEquals("hi bob", XmppServer.messagesReceived(BOB).get(0).body);
		List<String> conversation = shown(R.id.lvImMessages, R.id.tvImMessageText);
		// Row 0 is skipped because the conversation starts with a time-stamp row; the rest read
		// [hi alice, hi bob] in sending order.
		assertEquals("[hi alice, hi bob]", conversation.subList(1, conversation.size()).toString());
		// the time stamp entry above them shows its time
		assertTrue(conversation.get(0), conversation.get(0).matches(".*\\d.*"));
		// the back key returns to the sessions
		back();
		assertTrue(details() instanceof ImListScreen);
	}

	@Test
	public void aSessionIsDeletedFromItsMenu() throws InterruptedException {
		imTab().findViewById(R.id.ibTabButton).performClick();
		Hub.idle();
		XmppServer.message(BOB, ALICE, "hi alice");
		Hub.idleUntil("session listed", () -> shown(R.id.im_session_screen_lvSessionList, R.id.im_session_item_tvLastMessage).contains("hi alice"));

		// a build that offers deleting sessions
		ISettingsUiCtrlActions settings = mMain.getUIController().getSettingsUICBase().getUICtrlEvents();
		// Enables the GUI key named DeleteSessionMenuItem; this is done before sessionMenu opens
		// the menu that offers the delete item.
		Map<IGuiKey, EGuiVisibility> visibilities = new HashMap<IGuiKey, EGuiVisibility>();
		visibilities.put(settings.getGuiKeyMap().getGuiKeyByName("DeleteSessionMenuItem"), EGuiVisibility.Enabled);
		settings.setGuiVisibilities(visibilities);

		sessionMenu(R.string.tDeleteImSession);
		// Deleting removes the row from the list and also removes the session from the IM
		// controller.
		assertEquals(0, shown(R.id.im_session_screen_lvSessionList, R.id.im_session_item_tvLastMessage).size());
		assertTrue(hub().getImCtrl().getEvents().getAllSessions().isEmpty());
	}
	/** Starts a conversation with Bob from the IM tab's new session button. */
	private void newConversationWithBob() throws InterruptedException {
		imTab().findViewById(R.id.ibTabButton).performClick();
		Hub.idle();
		// The new-session button opens a dialog of buddies; it is the latest dialog, and its list
		// is expected to hold only Bob, Alice's one contact.
		view(R.id.im_session_screen_ibNewSession).performClick();
		Hub.idle();
		ListView buddies = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.im_buddy_list_lvBuddies);
		Hub.idleUntil("buddies offered", () -> buddies.getAdapter().getCount() == 1);
		// A null view is enough for the item click; position 0 picks Bob and opens the
		// conversation screen.
		buddies.performItemClick(null, 0, 0);
		Hub.idle();
		assertTrue(details() instanceof ImConversationScreen);
	}

	@Test
	public void aNewConversationIsStartedWithABuddy() throws InterruptedException {
		newConversationWithBob();
		((EditText) view(R.id.etImMessage)).setText("hello bob");
		view(R.id.bImSend).performClick();
		Hub.idle();
		assertEquals("hello bob", XmppServer.messagesReceived(BOB).get(0).body);
		// startsWith accepts a sender that has anything appended after Alice's bare address.
		assertTrue(XmppServer.messagesReceived(BOB).get(0).from.startsWith(ALICE));
	}
	@Test
	public void typingIsShownBothWays() throws InterruptedException {
		newConversationWithBob();
		View typing = view(R.id.tvImTyping);
		// The typing line stays hidden until Bob's typing state arrives, and hides again when he
		// stops.
		assertEquals(View.GONE, typing.getVisibility());
		XmppServer.typing(BOB, ALICE, true);
		Hub.idleUntil("Bob's typing shown", () -> typing.getVisibility() == View.VISIBLE);
		XmppServer.typing(BOB, ALICE, false);
		Hub.idleUntil("Bob's typing gone", () -> typing.getVisibility() == View.GONE);

		((EditText) view(R.id.etImMessage)).setText("h");
		Hub.idle();
		assertEquals(1, XmppServer.typingReceived(BOB, ALICE));
	}
	@Test
	public void aSessionsCardOpensFromItsMenu() throws InterruptedException {
		imTab().findViewById(R.id.ibTabButton).performClick();
		Hub.idle();
		XmppServer.message(BOB, ALICE, "hi alice");
		Hub.idleUntil("session listed", () -> shown(R.id.im_session_screen_lvSessionList, R.id.im_session_item_tvLastMessage).contains("hi alice"));

		// The card opened from the session menu shows the name from Alice's contact entry for Bob
		// and his bare address.
		sessionMenu(R.string.tViewVCard);
		assertTrue(details() instanceof ViewVCardBuddy);
		assertEquals("Bob", ((TextView) view(R.id.tvCardName)).getText().toString());
		assertEquals(BOB, ((TextView) view(R.id.tvCardAddress)).getText().toString());
	}
	@Test
	public void anSmsIsStartedFromTheImTab() throws InterruptedException {
		// SMS is turned on and a SIP account marked for SMS is created; the wait ends when
		// SipServer reports that the account named Work is registered.
		hub().getSettingsCtrl().getEvents().set(ESetting.Sms, true);
		SipServer.addUser("alice", Hub.DOMAIN, "secret");
		Account account = new Account(hub().getSettingsCtrl().getEvents().getGenericTemplate(EAccountType.Sip));
		account.setAccountName("Work");
		account.setUserName("alice");
		account.setPassword("secret");
		account.setDomain(Hub.DOMAIN);
		account.setIsSms(true);
		hub().getAccountsCtrl().getEvents().createAccount(account);
		Hub.idleUntil("registered", () -> SipServer.isRegistered("Work"));

		imTab().findViewById(R.id.ibTabButton).performClick();
		Hub.idle();
		// The switch button moves the session list to SMS; with one SMS account, the new-session
		// button then opens the SMS screen directly.
		view(R.id.im_session_screen_b_switch_to_sms).performClick();
		view(R.id.im_session_screen_ibNewSession).performClick();
		Hub.idle();
		// the only SMS account is taken without asking
		assertTrue(details() instanceof ImSmsScreen);
		((EditText) view(R.id.etImSmsNumber)).setText("5550101");
		((EditText) view(R.id.etImMessage)).setText("see you");
		view(R.id.bImSend).performClick();
		Hub.idle();
		assertEquals("see you", SipServer.messagesReceived().get(0).body);
		// The number typed on the SMS screen is expected in the To address of the message that
		// reaches the SIP server.
		assertTrue(SipServer.messagesReceived().get(0).to.contains("5550101"));
	}

	@Test
	public void aSipBuddyIsAddedFromItsSessionsMenuAndItsPresenceShows() throws InterruptedException {
		Hub.registeredAccount(hub(), "Work", "alice");
		imTab().findViewById(R.id.ibTabButton).performClick();
		Hub.idle();
		// The assertion requires SipServer.message to report success in delivering erin's IM to
		// the Work account; the session then appears in the list.
		assertTrue(SipServer.message("sip:erin@" + Hub.DOMAIN, "Work", "hi alice", "IM"));
		Hub.idleUntil("session listed", () -> shown(R.id.im_session_screen_lvSessionList, R.id.im_session_item_tvLastMessage).contains("hi alice"));

		sessionMenu(R.string.tAddBuddy);
		assertTrue(details() instanceof ContactsEditScreen);
		// The add-buddy screen is prefilled with the user part of the sender sip:erin@ plus the
		// domain, which is erin.
		assertEquals("erin", ((TextView) view(R.id.contacts_edit_etSipAddress)).getText().toString());
		((EditText) view(R.id.contacts_edit_etFirstName)).setText("Erin");
		view(R.id.contacts_edit_ibSaveContact).performClick();
		Hub.idle();
		assertTrue(details() instanceof ContactsViewScreen);

		// the buddy is subscribed to at the stand-in, and her presence shows in the buddy list,
		// reached from the contacts under her contact screen; the list switches back to the contacts
		Hub.idleUntil("subscribed", () -> SipServer.buddyState("erin@" + Hub.DOMAIN, 1, 0, "in a meeting", null));
		back();
		assertTrue(details() instanceof ContactListScreen);
		view(R.id.b_contacts_screen_switch_to_buddies).performClick();
		Hub.idle();
		// SIP presence reaches the list after the stack's delay
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		String available = EPresenceStatus.eAvailable.getString();
		// Each buddy row reads name, status text and note, as in "Erin - " plus the status string
		// of eAvailable plus ": in a meeting".
		Hub.idleUntil("presence shown: " + shown(R.id.lvContactSearchList, android.R.id.text1), () -> shown(R.id.lvContactSearchList, android.R.id.text1).contains("Erin - " + available + ": in a meeting"));
		view(R.id.b_contacts_screen_switch_to_contacts).performClick();
		Hub.idle();
		assertTrue(details() instanceof ContactListScreen);
	}

	@Test
	public void smsSyncedConversationsAreListedByTheOtherPartysNumber() throws Throwable {
		// The SMS store holds three messages for subscriber alice, each 60 seconds after the
		// previous one: two from 6170801, then one from 6170802.
		SmsStoreServer store = new SmsStoreServer();
		store.addSubscriber("alice", "secret");
		store.addMessage("alice", "6170801", true, "are we still on?", new Date(1000000000000L));
		store.addMessage("alice", "6170801", true, "meeting moved to 3pm", new Date(1000000060000L));
		store.addMessage("alice", "6170802", true, "thanks!", new Date(1000000120000L));
		Hub.registeredAccount(hub(), "Work", "alice");
		// SMS sync on, from the next start
		hub().getSettingsCtrl().getEvents().set(ESetting.FeatureRogersSmsSync, true);
		hub().getSettingsCtrl().getEvents().set(ESetting.SmsSyncUrl, store.getUrl());
		hub().getSettingsCtrl().getEvents().set(ESetting.ProvisioningUsername, "alice");
		hub().getSettingsCtrl().getEvents().set(ESetting.ProvisioningPassword, "secret");
		// The sync settings take effect only from the next start, so the controller is shut down
		// and the program is started again.
		hub().shutDown();
		mMain = Program.start(RuntimeEnvironment.getApplication(), ELicenseType.eBaseLicense);
		Hub.idle();

		imTab().findViewById(R.id.ibTabButton).performClick();
		Hub.idle();
		view(R.id.im_session_screen_b_switch_to_sms).performClick();
		// One row per number, newest first, each showing that party's latest message: "thanks!"
		// from 6170802 comes before "meeting moved to 3pm" from 6170801.
		Hub.idleUntil("synced sessions listed: " + shown(R.id.im_session_screen_lvSessionList, R.id.im_session_item_tvLastMessage),
				() -> shown(R.id.im_session_screen_lvSessionList, R.id.im_session_item_tvLastMessage).equals(Arrays.asList("thanks!", "meeting moved to 3pm")));
		assertEquals(Arrays.asList("6170802", "6170801"), shown(R.id.im_session_screen_lvSessionList, R.id.im_session_item_tvFirstName));
		store.stop();
	}
}
