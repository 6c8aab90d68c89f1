/*
 * Runs the buddy features end to end under Robolectric against an in-process XMPP server. setUp
 * seeds the server with three users, BOB in ALICE's roster and BOB away, then starts the program,
 * turns IM and presence on and creates ALICE's XMPP account. Each test drives the UI through the
 * small helpers here and then checks either the rendered rows or what the server recorded.
 * Hub.idle follows each UI action so queued work finishes before the next step, and idleUntil
 * polls for roster and presence updates that arrive asynchronously. tearDown shuts the controller
 * down and clears the service's static fields so the next test starts from nothing.
 */
package com.lanvino.voip.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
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
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.testsupport.Hub;
import com.lanvino.testsupport.Program;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.im.ImStatusChangeScreen;
import com.solmetro.gd.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import xmpp.XmppServer;

/**
 * Buddies from the program's start, driven through the contacts tab's buddy list, with the XMPP
 * stand-in playing the other users. Accounts are enabled only while the base licence is held.
 */
@RunWith(RobolectricTestRunner.class)
public class BuddiesTest {
	private static final String ALICE = "alice@" + Hub.DOMAIN;
	private static final String BOB = "bob@" + Hub.DOMAIN;
	private static final String CAROL = "carol@" + Hub.DOMAIN;

	private MainActivity mMain;
	private Controller mHub;

	@Before
	public void setUp() {
		// Users, roster entry and presence must exist on the server before the account below is
		// created and logs in, or the first roster would lack BOB's entry and note.
		XmppServer.addUser(ALICE, "pw");
		XmppServer.addUser(BOB, "pw");
		XmppServer.addUser(CAROL, "pw");
		XmppServer.addContact(ALICE, BOB, "Bob", true);
		XmppServer.setPresence(BOB, EPresenceStatus.eAway.getId(), "back soon");
		Application app = RuntimeEnvironment.getApplication();
		mMain = Program.start(app, ELicenseType.eBaseLicense);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Hub.idle();
		// The controller is only reachable through the service's static instance, read by
		// reflection, so Program.start must already have created the service.
		mHub = (Controller) ((BriaVoipService) ReflectionHelpers.getStaticField(BriaVoipService.class, "smInstance")).GetController();
		// the user has IM and presence on and Alice's XMPP account
		mHub.getSettingsCtrl().getEvents().set(ESetting.ImPresence, true);
		// Built from the generic XMPP template, so every field not set below keeps the template's
		// value.
		Account account = new Account(mHub.getSettingsCtrl().getEvents().getGenericTemplate(EAccountType.Xmpp));
		account.setAccountName("Chat");
		account.setUserName("alice");
		account.setPassword("pw");
		account.setDomain(Hub.DOMAIN);
		mHub.getAccountsCtrl().getEvents().createAccount(account);
		Hub.idle();
	}

	@After
	public void tearDown() throws Throwable {
		// the program ends as a new process would find it: nothing of it left to answer the stand-ins
		((Controller) ((BriaVoipService) ReflectionHelpers.getStaticField(BriaVoipService.class, "smInstance")).GetController()).shutDown();
		// Both static fields outlive the test; resetting them keeps the next test's start from
		// finding this test's service.
		ReflectionHelpers.setStaticField(BriaVoipService.class, "smInstance", null);
		ReflectionHelpers.setStaticField(BriaVoipService.class, "mbStartForeGround", false);
	}

	/**
	 * Every navigation step replaces the screen in this container, so callers re-read it after
	 * each click rather than keeping it.
	 */
	private BaseScreen details() {
		return mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
	}

	private View view(int id) {
		return details().getScreenLayout().findViewById(id);
	}

	/**
	 * index picks the child of the navigation bar; the tests use 1 for contacts and 3 for the
	 * screen holding the presence button.
	 */
	private void tab(int index) {
		((ViewGroup) mMain.findViewById(R.id.navigation_control)).getChildAt(index).findViewById(R.id.ibTabButton).performClick();
		Hub.idle();
	}

	/** The rows the buddy list shows. */
	private List<String> shown() {
		// A ListView only creates its row views during layout, and no real layout pass runs here,
		// so it is measured and laid out by hand at 480 by 2000 pixels.
		ListView list = (ListView) view(R.id.lvContactSearchList);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
		return rows;
	}

	private void openBuddyList() {
		tab(1);
		view(R.id.b_contacts_screen_switch_to_buddies).performClick();
		Hub.idle();
		assertTrue(details() instanceof BuddyListScreen);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** Picks the item titled title from the options menu. */
	private void menu(int title) {
		// A fresh menu is filled by onPrepareOptionsMenu and each item whose title matches is
		// dispatched; if none matches nothing happens and the caller's instanceof check fails.
		RoboMenu menu = new RoboMenu(mMain);
		mMain.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(mMain.getString(title)))
				mMain.onOptionsItemSelected(menu.getItem(i));
		Hub.idle();
	}

	@Test
	public void theBuddyListShowsTheRosterWithPresenceAndABuddysCard() throws InterruptedException {
		XmppServer.setVCard(BOB, "Bob Stone", "Bob", "Stone", "Example Inc", "bob@example.org", null, "Cell +16045550100");
		openBuddyList();
		String away = EPresenceStatus.eAway.getString(), available = EPresenceStatus.eAvailable.getString();
		// The message argument is built once from the rows at call time, while the condition
		// re-reads the rows on every poll.
		Hub.idleUntil("roster shown: " + shown(), () -> shown().equals(Arrays.asList("Bob - " + away + ": back soon")));

		// Bob's presence changes while the list is shown
		XmppServer.setPresence(BOB, EPresenceStatus.eAvailable.getId(), null);
		// With no note the ": " part is dropped, leaving only the name and the new label.
		Hub.idleUntil("presence shown: " + shown(), () -> shown().equals(Arrays.asList("Bob - " + available)));

		((ListView) view(R.id.lvContactSearchList)).performItemClick(null, 0, 0);
		Hub.idle();
		assertTrue(details() instanceof ViewVCardBuddy);
		// the card shows Bob's vCard
		assertEquals("Bob Stone", text(R.id.tvCardName));
		assertEquals(BOB, text(R.id.tvCardAddress));
		assertEquals("Example Inc", text(R.id.tvCardOrganization));
		// The vCard's "Cell <number>" entry is shown with a colon after the type.
		assertEquals("Cell: +16045550100", text(R.id.tvCardPhones));
		assertEquals("bob@example.org", text(R.id.tvCardEmail));
	}

	@Test
	public void anXmppBuddyIsAddedButNotWithoutAnAddress() throws InterruptedException {
		openBuddyList();
		menu(R.string.tAddBuddy);
		assertTrue(details() instanceof AddXMPPBuddy);

		((EditText) view(R.id.etBuddyName)).setText("Carol");
		view(R.id.bAddBuddy).performClick();
		assertEquals(mMain.getString(R.string.tAddXMPPBuddyFailureEmpty),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvCustomToastText)).getText().toString());
		assertTrue(details() instanceof AddXMPPBuddy);

		((EditText) view(R.id.etBuddyAddress)).setText("carol");
		view(R.id.bAddBuddy).performClick();
		Hub.idle();
		assertTrue(details() instanceof BuddyListScreen);
		assertEquals("Carol", XmppServer.rosterName(ALICE, CAROL));
		assertTrue(XmppServer.requests(CAROL).contains(ALICE));
		// CAROL's row follows BOB's, so the list must hold exactly two rows.
		Hub.idleUntil("Carol shown: " + shown(), () -> shown().size() == 2 && shown().get(1).startsWith("Carol"));
	}

	@Test
	public void anIncomingBuddyRequestIsAccepted() throws InterruptedException {
		openBuddyList();
		// CAROL asks to subscribe to ALICE; the request reaches the app asynchronously, so the
		// test waits for a showing dialog whose message names CAROL.
		XmppServer.subscribe(CAROL, ALICE, "Carol");
		Hub.idleUntil("request asked", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains(CAROL));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Hub.idle();
		assertTrue(XmppServer.subscription(CAROL, ALICE) >= 4);
		// Accepting leaves no subscription request pending for ALICE.
		assertTrue(XmppServer.requests(ALICE).isEmpty());
	}

	@Test
	public void myStatusAndNoteAreChanged() throws InterruptedException {
		tab(3);
		view(R.id.im_session_screen_ibPresenceStatus).performClick();
		Hub.idle();
		// The screen's class name is the failure message, so a wrong screen is named in the
		// report.
		assertTrue(details().getClass().getSimpleName(), details() instanceof ImStatusChangeScreen);
		((EditText) view(R.id.etImStatusNote)).setText("at lunch");
		ListView statuses = (ListView) view(R.id.lvImStatuses);
		// Position 2 of the status list must be busy, as the presence check below requires.
		statuses.performItemClick(null, 2, 0);
		Hub.idle();
		assertEquals(EPresenceStatus.eBusy.getId(), XmppServer.presence(ALICE));
		assertEquals("at lunch", XmppServer.presenceNote(ALICE));
	}
}
