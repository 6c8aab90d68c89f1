/*
 * Works through the user's jobs after a start that holds the base licence, sends the connectivity
 * broadcast, points binds to the running service at it and accepts the agreement. Screens are put
 * in the details container directly through the screen manager, and each step idles so the program
 * and the SIP server, which registers, answers, rings and hangs up, can react. Accounts are added
 * through the template list and the account details activity the program requests, and intents
 * reach the running main activity as new intents. Test names beginning theFirstStart turn on the
 * provisioning sign-in offer before the agreement is accepted; the service's static fields are
 * cleared after each test.
 */
package com.lanvino.voip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.appwidget.AppWidgetManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.Licences;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.testsupport.Hub;
import com.lanvino.testsupport.Program;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.widget.SmartphoneAppWidgetProvider;
import com.solmetro.gd.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

import itspserver.ItspServer;
import provisioningserver.ProvisioningServer;
import sipstack.SipServer;

/**
 * The user's jobs from the program's start, through its screens, with the SIP stand-in as the far
 * end: accounts, calls and the call log, incoming calls, the in-call buttons, voicemail, intents,
 * the widget, the menu and the provisioning sign-in. Each test accepts the licence agreement
 * through its button and holds the base licence (the program itself never passes the licence
 * gate).
 */
@RunWith(RobolectricTestRunner.class)
public class UserJobsTest {
	/**
	 * The Robolectric application the program runs in.
	 */
	private Application mApp;
	/**
	 * The main activity Program.start returned; each helper acts on it.
	 */
	private MainActivity mMain;

	/**
	 * Lets setUp see the test's name, which decides whether the sign-in offer is turned on.
	 */
	@Rule
	public final TestName mTest = new TestName();

	@Before
	public void setUp() {
		// Set first because Program.start and every later step need the application.
		mApp = RuntimeEnvironment.getApplication();
		// the phone is on Robolectric's mobile network: accounts from the generic templates are allowed on cell data
		mMain = Program.start(mApp, ELicenseType.eBaseLicense);
		// Android's sticky connectivity broadcast, which a new receiver gets at once
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The host's part: a screen binding to the running service reaches it.
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, BriaVoipService.class),
				BriaVoipService.Instance().onBind(null));
		// a brand that offers, once the agreement is accepted, to sign in to the provisioning server
		if (mTest.getMethodName().startsWith("theFirstStart")) {
			// controller() reaches the service Program.start created through its static instance.
			controller().getSettingsCtrl().getEvents().set(ESetting.FeatureProvisioningLoginOptions, true);
			controller().getSettingsCtrl().getEvents().set(ESetting.ShowProvisioningLoginOptionsDialog, true);
		}
		// At this point the latest alert dialog is the licence agreement; its positive button
		// accepts it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Hub.idle();
	}

	@After
	public void tearDown() {
		ReflectionHelpers.setStaticField(BriaVoipService.class, "smInstance", null);
		ReflectionHelpers.setStaticField(BriaVoipService.class, "mbStartForeGround", false);
	}

	private Controller controller() {
		// The running service's controller, cast to Controller to reach each sub-controller's
		// events.
		return (Controller) BriaVoipService.Instance().GetController();
	}

	private BaseScreen show(EScreen screen) {
		// Puts the screen in the details container and returns whatever is there after idling,
		// which the caller can check.
		mMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, screen);
		Hub.idle();
		return mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
	}

	private static void click(ListView list, int position) {
		// Unlike the other tests, the adapter's own item id is passed with the row.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		Hub.idle();
	}

	/** The account details screen the program asked for, with what the user types, left. */
	private void accountDetails(String... keysAndTexts) {
		// The program must have queued an account details activity; the assertion fails otherwise.
		Intent details = shadowOf(mApp).getNextStartedActivity();
		assertEquals(AccountDetailsAct.class.getName(), details.getComponent().getClassName());
		ActivityController<AccountDetailsAct> screen = Robolectric.buildActivity(AccountDetailsAct.class, details).setup();
		Hub.idle();
		// Arguments are key and text pairs; an odd count throws ArrayIndexOutOfBoundsException.
		// Check boxes take Boolean.parseBoolean, so any text but "true" in any case unchecks;
		// every other key is taken as an EditTextPreference.
		for (int i = 0; i < keysAndTexts.length; i += 2) {
			Preference preference = screen.get().findPreference(keysAndTexts[i]);
			if (preference instanceof CheckBoxPreference)
				((CheckBoxPreference) preference).setChecked(Boolean.parseBoolean(keysAndTexts[i + 1]));
			else
				((EditTextPreference) preference).setText(keysAndTexts[i + 1]);
		}
		// The screen is finished and taken through pause, stop and destroy, as Android does when
		// the user leaves it; the assertions that follow depend on what the screen does in these
		// steps.
		screen.get().finish();
		screen.pause().stop().destroy();
		Hub.idle();
	}

	/** A SIP account added from the template list: the account list shows it registered. */
	private ListView addSipAccount(String name, String user) {
		// The user goes on the SIP server first, so the account's registration can succeed.
		SipServer.addUser(user, Hub.DOMAIN, "secret");
		BaseScreen accounts = show(EScreen.AccountsMoreScreen2);
		accounts.getScreenLayout().findViewById(R.id.bAddAccount).performClick();
		Hub.idle();
		ListView templates = (ListView) mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenLayout().findViewById(R.id.lvMore);
		for (int i = 0; i < templates.getAdapter().getCount(); i++) {
			AccTemplate template = (AccTemplate) templates.getAdapter().getItem(i);
			// The first non-header SIP template is picked; if there is none, nothing is clicked
			// and accountDetails fails its assertion.
			if (!template.isSectionHeader() && template.getAccountType() == EAccountType.Sip) {
				click(templates, i);
				break;
			}
		}
		accountDetails("AccountName", name, "UserName", user, "Password", "secret", "Domain", Hub.DOMAIN);
		// Shows the account list again and returns it with the new row.
		return (ListView) show(EScreen.AccountsMoreScreen2).getScreenLayout().findViewById(R.id.lvAccounts);
	}

	/** The intent handed to the running main activity, as Android does for its single task. */
	private void open(Intent intent) {
		// Delivers the intent through onNewIntent, not by starting a new activity.
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(mMain, intent);
		Hub.idle();
	}

	/** The status bar's notification with that title or text. */
	private Notification notification(String title) {
		// Matches the title or the text; String.valueOf turns a missing value into "null", which
		// never matches.
		for (Notification n : shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			if (title.equals(String.valueOf(shadowOf(n).getContentTitle())) || title.equals(String.valueOf(shadowOf(n).getContentText())))
				return n;
		}
		throw new AssertionError("no notification " + title);
	}

	private static String row(ListView list, int position, int id) {
		// Builds a fresh row view from the adapter, so the text reflects the data now, not what
		// was last drawn.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void sipAccountFromTheTemplateListRegistersAndIsEditedDisabledAndDeleted() {
		// no licence key entered yet: the account is stored but not registered, and the licence error shows
		Licences.reset();
		ListView accounts = addSipAccount("Work", "alice");
		assertEquals(1, accounts.getAdapter().getCount());
		assertFalse(SipServer.isRegistered("Work"));
		// the generic build has no ITSP server: its template list does not fail to load from one
		for (Toast toast : shadowOf(mApp).getShownToasts())
			assertNotEquals(mApp.getString(R.string.tItspError), ((TextView) toast.getView().findViewById(R.id.tvCustomToastText)).getText().toString());
		// 300 ms lets the licence error dialog come up after the failed registration.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		AlertDialog licenceError = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mApp.getString(R.string.tLicenseVerificationDidNotPass), shadowOf(licenceError).getMessage().toString());
		// turned on from its details screen, still with no licence: shown off, and the licence error again
		click(accounts, 0);
		accountDetails("Enabled", "true");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("Disabled", row(accounts, 0, android.R.id.text2));
		// A new dialog: the error was shown again, not left over from before.
		assertNotSame(licenceError, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(mApp.getString(R.string.tLicenseVerificationDidNotPass), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// With the licence held, enabling the same account now registers it.
		Licences.hold(ELicenseType.eBaseLicense);
		click(accounts, 0);
		accountDetails("Enabled", "true");
		assertEquals("Work", row(accounts, 0, android.R.id.text1));
		assertEquals("Registered", row(accounts, 0, android.R.id.text2));
		assertTrue(SipServer.isRegistered("Work"));
		notification("One account is registered");

		// An empty user name is refused: the list keeps one row and no account named Home exists.
		accounts = addSipAccount("Home", "");
		assertEquals(1, accounts.getAdapter().getCount());
		assertNull(controller().getAccountsCtrl().getEvents().getAccount("Home"));
		assertEquals(mApp.getString(R.string.tMandatoryFieldMissing, mApp.getString(R.string.tUserName)),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvCustomToastText)).getText().toString());

		click(accounts, 0);
		// Changing only the display name keeps the registration.
		accountDetails("DisplayName", "Alice Smith");
		assertEquals("Alice Smith", controller().getAccountsCtrl().getEvents().getAccount("Work").getStr(EAccSetting.DisplayName));
		assertTrue(SipServer.isRegistered("Work"));

		click(accounts, 0);
		accountDetails("Enabled", "false");
		assertFalse(SipServer.isRegistered("Work"));
		assertEquals("Disabled", row(accounts, 0, android.R.id.text2));

		// A long press asks for confirmation; its positive button deletes the account and its row.
		accounts.getOnItemLongClickListener().onItemLongClick(accounts, accounts.getAdapter().getView(0, null, accounts), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Hub.idle();
		assertEquals(0, accounts.getAdapter().getCount());
		assertNull(controller().getAccountsCtrl().getEvents().getAccount("Work"));
	}

	private BaseScreen details() {
		return mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
	}

	private void press(int button) {
		// Clicks a button on the current details screen and idles.
		details().getScreenLayout().findViewById(button).performClick();
		Hub.idle();
	}

	@Test
	public void dialledCallRingsConnectsHangsUpAndShowsInTheCallLog() {
		addSipAccount("Work", "alice");
		((EditText) show(EScreen.IdlePhoneScreen).getScreenLayout().findViewById(R.id.etPhoneNumber)).setText("bob");
		press(R.id.bDialerCall);
		assertEquals(EScreen.OutgoingCallPhoneScreen, details().getScreen());

		// The SIP server answers the only call in the list.
		SipServer.answer(controller().getPhoneCtrl().getEvents().getCallListCopy().get(0).getCallId());
		Hub.idle();
		assertEquals(EScreen.InCall, details().getScreen());
		press(R.id.bCallEnd);
		assertEquals(EScreen.IdlePhoneScreen, details().getScreen());

		ListView log = (ListView) show(EScreen.CommLogMainScreen).getScreenLayout().findViewById(R.id.lvCallLog);
		assertEquals(1, log.getAdapter().getCount());
		assertEquals("bob", row(log, 0, android.R.id.text1));
		click(log, 0);
		assertEquals(EScreen.CommLogDetailScreen2, details().getScreen());
		assertEquals("bob", ((TextView) details().getScreenLayout().findViewById(R.id.tvCallLogNumber)).getText().toString());
	}

	@Test
	public void incomingCallIsAnsweredDeclinedOrMissed() {
		addSipAccount("Work", "alice");
		show(EScreen.IdlePhoneScreen);
		// incomingCall returns the call's id, which hangup needs later.
		int answered = SipServer.incomingCall("sip:bob@127.0.0.1", "Work");
		Hub.idle();
		assertEquals(EScreen.IncomingCallPhoneScreen, details().getScreen());
		press(R.id.bCallAccept);
		assertEquals(EScreen.InCall, details().getScreen());
		SipServer.hangup(answered);
		Hub.idle();

		SipServer.incomingCall("sip:carol@127.0.0.1", "Work");
		Hub.idle();
		assertEquals(EScreen.IncomingCallPhoneScreen, details().getScreen());
		press(R.id.bCallDecline);
		// Declining leaves no call.
		assertEquals(0, controller().getPhoneCtrl().getEvents().getCallCount());

		// Ringing and hung up by the far end without an answer, so it is logged as missed.
		int missed = SipServer.incomingCall("sip:dave@127.0.0.1", "Work");
		Hub.idle();
		SipServer.hangup(missed);
		Hub.idle();
		notification("Missed call");
		BaseScreen log = show(EScreen.CommLogMainScreen);
		ListView list = (ListView) log.getScreenLayout().findViewById(R.id.lvCallLog);
		// Three entries: answered, declined and missed; the missed filter leaves only the last.
		assertEquals(3, list.getAdapter().getCount());
		press(R.id.bCallLogMissed);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("dave", row(list, 0, android.R.id.text1));
	}

	/** A call dialled on the dialer, or on the add call screen, and answered by the far end. */
	private int connectedCall(String number) {
		((EditText) details().getScreenLayout().findViewById(R.id.etPhoneNumber)).setText(number);
		press(R.id.bDialerCall);
		ArrayList<CallData> calls = controller().getPhoneCtrl().getEvents().getCallListCopy();
		// The newest call is the last in the list: with one held call and a new one dialled the
		// list has two, and index 1 is the new call.
		int callId = calls.get(calls.size() - 1).getCallId();
		SipServer.answer(callId);
		Hub.idle();
		return callId;
	}

	@Test
	public void inACallTheUserHoldsMutesDialsTonesAddsSwapsAndTransfers() {
		addSipAccount("Work", "alice");
		show(EScreen.IdlePhoneScreen);
		int bob = connectedCall("bob");
		IPhoneCtrlEvents phone = controller().getPhoneCtrl().getEvents();
		// Hold toggles: pressed twice, the call is back off hold.
		press(R.id.bCallHold);
		assertTrue(phone.getCall(bob).getOnHold());
		press(R.id.bCallHold);
		assertFalse(phone.getCall(bob).getOnHold());
		press(R.id.bCallMute);
		assertTrue(phone.isMicrophoneMuted());
		((EditText) details().getScreenLayout().findViewById(R.id.etCallKeypad)).append("5");
		assertEquals("5", SipServer.dtmfReceived(bob));
		press(R.id.bCallSpeaker);
		assertEquals(EPhoneAudioOutput.eSpeaker, phone.getPhoneAudioOutput());

		// The first call goes on hold before a second is added, as on a real phone.
		press(R.id.bCallHold);
		press(R.id.bCallAdd);
		assertEquals(EScreen.AddCallPhoneScreen, details().getScreen());
		int carol = connectedCall("carol");
		assertEquals(EScreen.InCallAndHold, details().getScreen());
		assertTrue(phone.getCall(bob).getOnHold());
		// Swap changes which call is held.
		press(R.id.bCallSwap);
		assertFalse(phone.getCall(bob).getOnHold());
		assertTrue(phone.getCall(carol).getOnHold());
		press(R.id.bCallTransfer);
		// Transfer ends both calls on this side.
		assertEquals(0, phone.getCallCount());
		assertEquals(EScreen.IdlePhoneScreen, details().getScreen());
	}

	@Test
	public void twoCallsJoinAConferenceThatEndsAsOne() {
		addSipAccount("Work", "alice");
		show(EScreen.IdlePhoneScreen);
		int bob = connectedCall("bob");
		press(R.id.bCallHold);
		press(R.id.bCallAdd);
		int carol = connectedCall("carol");
		press(R.id.bCallConference);
		assertEquals(EScreen.InConference, details().getScreen());
		IPhoneCtrlEvents phone = controller().getPhoneCtrl().getEvents();
		assertTrue(phone.getCall(bob).getInConference());
		assertTrue(phone.getCall(carol).getInConference());

		press(R.id.bCallEnd);
		// Ending the conference ends both calls together.
		assertEquals(0, phone.getCallCount());
		assertEquals(EScreen.IdlePhoneScreen, details().getScreen());
	}

	@Test
	public void theUserStartsAndStopsVideoInACallAndTheFarEndsOfferShowsTheVideoCallScreen() {
		// Video is turned on before the account exists.
		controller().getSettingsCtrl().getEvents().set(ESetting.VideoEnabled, true);
		addSipAccount("Work", "alice");
		show(EScreen.IdlePhoneScreen);
		int bob = connectedCall("bob");
		press(R.id.bCallAddVideo);
		// The SIP server's record of the call shows whether video is flowing.
		assertTrue(SipServer.call(bob).videoActive);
		assertEquals(EScreen.InCallVideoPhoneScreen, details().getScreen());
		press(R.id.bCallRemoveVideo);
		assertFalse(SipServer.call(bob).videoActive);
		assertEquals(EScreen.InCall, details().getScreen());

		// A video offer from the far end alone brings up the video screen.
		SipServer.offerVideo(bob);
		Hub.idle();
		assertEquals(EScreen.InCallVideoPhoneScreen, details().getScreen());
	}

	@Test
	public void voicemailWaitingIsShownAndItsNotificationCallsTheVoicemailNumber() {
		ListView accounts = addSipAccount("Work", "alice");
		click(accounts, 0);
		// Sets the voicemail number the notification dials.
		accountDetails("VMNumber", "8000");
		SipServer.mwi("Work", 2, 5);
		Hub.idle();
		Notification voicemail = notification("2 new voice messages");

		// The notification's pending intent is delivered to the main activity, which dials the
		// voicemail number.
		open(shadowOf(voicemail.contentIntent).getSavedIntent());
		assertEquals(EScreen.OutgoingCallPhoneScreen, details().getScreen());
		assertTrue(controller().getPhoneCtrl().getEvents().getCallListCopy().get(0).getRemoteUri().contains("8000"));
	}

	@Test
	public void callIntentsPlaceTheCallAndTheMissedCallNotificationOpensTheMissedCalls() {
		addSipAccount("Work", "alice");
		IPhoneCtrlEvents phone = controller().getPhoneCtrl().getEvents();
		// A tel: CALL intent dials the number and records it as the last called.
		open(new Intent(Intent.ACTION_CALL, Uri.parse("tel:4001")));
		assertEquals(EScreen.OutgoingCallPhoneScreen, details().getScreen());
		assertEquals("4001", phone.getLastCalled());
		press(R.id.bCallEnd);
		// A sip: CALL intent dials the URI.
		open(new Intent(Intent.ACTION_CALL, Uri.parse("sip:bob@127.0.0.1")));
		assertEquals(EScreen.OutgoingCallPhoneScreen, details().getScreen());
		assertTrue(phone.getCallListCopy().get(0).getRemoteUri().contains("bob"));
		press(R.id.bCallEnd);

		int dave = SipServer.incomingCall("sip:dave@127.0.0.1", "Work");
		Hub.idle();
		SipServer.hangup(dave);
		Hub.idle();
		show(EScreen.IdlePhoneScreen);
		// The missed call notification opens the call log, showing only the missed call.
		open(shadowOf(notification("Missed call").contentIntent).getSavedIntent());
		assertEquals(EScreen.CommLogMainScreen, details().getScreen());
		ListView log = (ListView) details().getScreenLayout().findViewById(R.id.lvCallLog);
		assertEquals(1, log.getAdapter().getCount());
		assertEquals("dave", row(log, 0, android.R.id.text1));
	}

	@Test
	public void homeScreenWidgetDrawsItsButtonsAndEachOpensItsTab() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(mApp));
		// A widget with the app's layout; the update broadcast makes the provider draw it.
		int widget = widgets.createWidget(SmartphoneAppWidgetProvider.class, R.layout.widget);
		mApp.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(mApp, SmartphoneAppWidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widget }));
		Hub.idle();
		View view = widgets.getViewFor(widget);
		// Each button queues an activity intent, handed to the main activity through open.
		view.findViewById(R.id.widget_tab_call_log).performClick();
		open(shadowOf(mApp).getNextStartedActivity());
		assertEquals(EScreen.CommLogMainScreen, details().getScreen());
		view.findViewById(R.id.widget_tab_contacts).performClick();
		open(shadowOf(mApp).getNextStartedActivity());
		assertEquals(EScreen.AllContacts, details().getScreen());
		view.findViewById(R.id.widget_tab_settings).performClick();
		open(shadowOf(mApp).getNextStartedActivity());
		assertEquals(EScreenGroup.Settings, details().getScreenGroup());
		view.findViewById(R.id.widget_tab_phone).performClick();
		open(shadowOf(mApp).getNextStartedActivity());
		assertEquals(EScreen.IdlePhoneScreen, details().getScreen());
	}

	/** The item of the options menu the main activity shows now, chosen. */
	private void chooseMenuItem(int id) {
		// The menu is filled only by onPrepareOptionsMenu, so the item must be added there;
		// otherwise the assertion fails.
		RoboMenu menu = new RoboMenu(mMain);
		mMain.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(id);
		assertNotNull(item);
		mMain.onOptionsItemSelected(item);
		Hub.idle();
	}

	@Test
	public void menuReinitialisesTheAccountsAndExits() {
		ListView accounts = addSipAccount("Work", "alice");
		// The user's password changes on the SIP server, so the reinitialised account fails to
		// register.
		SipServer.addUser("alice", Hub.DOMAIN, "changed");
		chooseMenuItem(R.id.miReInitialize);
		assertFalse(SipServer.isRegistered("Work"));
		assertEquals("RegistrationFailed", row(accounts, 0, android.R.id.text2));

		chooseMenuItem(R.id.miExit);
		// Exit finishes the main activity.
		assertTrue(mMain.isFinishing());
	}

	/** The sign-in dialog showing, given the user name and password and signed in with. */
	private void signIn(String user, String password) {
		// Finds the showing dialog that has the password field; fails if none is showing.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog.findViewById(R.id.etProvisioningPassword) != null) {
				((EditText) dialog.findViewById(R.id.etProvisioningUsername)).setText(user);
				((EditText) dialog.findViewById(R.id.etProvisioningPassword)).setText(password);
				((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				Hub.idle();
				return;
			}
		}
		throw new AssertionError("no sign-in dialog");
	}

	@Test
	public void theFirstStartsSignInIsRefusedThenLogsInAndTheMenuSignsOut() throws Exception {
		ProvisioningServer server = new ProvisioningServer();
		try {
			server.addUser("alice", "prov-secret");
			server.addAccount("alice", "Sip", "AccountName", "Work", "UserName", "alice", "Password", "secret", "Domain", Hub.DOMAIN);
			server.addAccount("alice", "Sip", "AccountName", "Lab", "UserName", "alice2", "Password", "secret", "Domain", Hub.DOMAIN);
			SipServer.addUser("alice", Hub.DOMAIN, "secret");
			SipServer.addUser("alice2", Hub.DOMAIN, "secret");
			ISettingsCtrlActions settings = controller().getSettingsCtrl().getEvents();
			settings.set(ESetting.ProvisioningServerUrl, server.getUrl());
			settings.set(ESetting.ShowLogOutOnSettingsAndSystemMenu, true);
			// The first item of the offer dialog chooses sign-in.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			Hub.idle();
			IProvisioningCtrlActions provisioning = controller().getProvisioningCtrl().getEvents();
			signIn("alice", "wrong");
			// Waits for the refusal message; the login state stays logged out.
			Hub.idleUntil("the refusal", () -> mApp.getString(R.string.tProvisioningLoginRefused).equals(
					String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
			assertEquals(EProvisioningLoginState.LoggedOut, provisioning.getLoginState());
			signIn("alice", "prov-secret");
			Hub.idleUntil("not logged in", () -> provisioning.getLoginState() == EProvisioningLoginState.LoggedIn);
			// Both provisioned accounts register once signed in.
			assertTrue(SipServer.isRegistered("Work"));
			assertTrue(SipServer.isRegistered("Lab"));

			chooseMenuItem(R.id.miSignOut);
			assertEquals(EProvisioningLoginState.LoggedOut, provisioning.getLoginState());
			// Signing out removes every provisioned account.
			assertTrue(controller().getAccountsCtrl().getEvents().getAccounts().isEmpty());
		} finally {
			server.stop();
		}
	}

	@Test
	public void theFirstStartsManualSetUpLeavesNoSignInOpen() {
		// The second item chooses manual set-up; no dialog stays open, and provisioning stays off.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Hub.idle();
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog.isShowing());
		assertFalse(controller().getSettingsCtrl().getEvents().getBool(ESetting.FeatureProvisioning));
	}

	@Test
	public void nativeDialerCallIsTakenOverOnceTheSettingsSayAlways() {
		addSipAccount("Work", "alice");
		ActivityController<PreferencesAct> preferences = Robolectric.buildActivity(PreferencesAct.class, new Intent()).setup();
		Hub.idle();
		((ListPreference) preferences.get().findPreference("CallIntercept")).setValue("Always");
		preferences.pause().stop();

		final String[] dialerGets = { "unset" };
		// The native dialer's call goes out as an ordered broadcast with "4001" as its initial
		// result data; the final receiver records what is left.
		mApp.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "4001"), null,
				new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						dialerGets[0] = getResultData();
					}
				}, null, Activity.RESULT_OK, "4001", null);
		Hub.idle();
		// A null result means the program took the call from the native dialer.
		assertNull(dialerGets[0]);
		// the host hands the program's service commands on to the running service
		for (Intent command = shadowOf(mApp).getNextStartedService(); command != null; command = shadowOf(mApp).getNextStartedService())
			BriaVoipService.Instance().onStartCommand(command, 0, 2);
		Hub.idle();
		// the app gets two seconds to come up before the call, without the main thread blocked
		assertNotEquals("4001", controller().getPhoneCtrl().getEvents().getLastCalled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		assertEquals(EScreen.OutgoingCallPhoneScreen, details().getScreen());
		// After the wait the outgoing call screen shows the dialled number.
		assertEquals("4001", controller().getPhoneCtrl().getEvents().getLastCalled());
	}

	@Test
	public void templateFromTheItspServerCreatesAnAccount() throws Exception {
		// A local ITSP server with one SIP template that supplies the domain.
		ItspServer itsp = new ItspServer();
		try {
			itsp.addSipTemplate("Acme Voice", "Domain", Hub.DOMAIN);
			ISettingsCtrlActions settings = controller().getSettingsCtrl().getEvents();
			settings.set(ESetting.FeatureItsp, true);
			settings.set(ESetting.ItspServerUrl, itsp.url());
			SipServer.addUser("alice", Hub.DOMAIN, "secret");
			show(EScreen.AccountsMoreScreen2).getScreenLayout().findViewById(R.id.bAddAccount).performClick();
			// Waits until the program has fetched the templates from the ITSP server.
			Hub.idleUntil("the ITSP server was not asked", () -> settings.isItspRefreshed());
			ListView templates = (ListView) details().getScreenLayout().findViewById(R.id.lvMore);
			for (int i = 0; i < templates.getAdapter().getCount(); i++) {
				if ("Acme Voice".equals(((AccTemplate) templates.getAdapter().getItem(i)).getName())) {
					click(templates, i);
					break;
				}
			}
			// No domain is typed: the account's domain comes from the template.
			accountDetails("AccountName", "Acme", "UserName", "alice", "Password", "secret");
			assertEquals(Hub.DOMAIN, controller().getAccountsCtrl().getEvents().getAccount("Acme").getDomain());
			assertTrue(SipServer.isRegistered("Acme"));
		} finally {
			itsp.stop();
		}
	}
}
