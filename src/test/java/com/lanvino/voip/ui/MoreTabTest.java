/*
 * Drives the More tab's screens after Program.start, which runs the full launcher start for each
 * test. setUp reads the test's name to choose the build before the start: names beginning
 * aStoreBuild set the billing type, names beginning theContainerBuild set the container string and
 * lock the app, and one name makes the billing service unbindable. Unless the name begins
 * theAgreement, the agreement is accepted at once with its positive button. Helpers move by
 * tapping tab buttons, list rows and the back key, advancing the main looper 100 ms after each
 * step; local servers are stopped in finally blocks.
 */
package com.lanvino.voip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EInterceptType;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.Log;
import com.lanvino.testsupport.BuildStrings;
import com.lanvino.testsupport.Hub;
import com.lanvino.testsupport.Program;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.navigation.ENavigation;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import carrierportal.CarrierPortalServer;
import helpdesk.HelpDeskServer;
import licenseserver.RefusingLicenseServer;
import logserver.LogServer;

/**
 * The jobs of the "more" tab, from the program's start, the licence agreement accepted, as a
 * user goes through its screens.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {
	/**
	 * The Robolectric application the program runs in.
	 */
	private Application mApp;
	/**
	 * The main activity Program.start returned; restart replaces it.
	 */
	private MainActivity mMain;

	/**
	 * Gives setUp the running test's method name, which selects the build and whether the
	 * agreement is accepted.
	 */
	@Rule
	public final TestName mTest = new TestName();

	/**
	 * A test of a store build starts the program built to sell through Google Play; one of the
	 * container build starts it inside the container, locked until the container authorizes it.
	 */
	@Before
	public void setUp() {
		// BuildStrings.set only takes effect in tests that carry @Config(shadows =
		// BuildStrings.class), as the store and container tests below do.
		if (mTest.getMethodName().startsWith("aStoreBuild"))
			BuildStrings.set("app_billing_type", "Google");
		// Both values go in before the start, so the program comes up locked inside the container;
		// the container test then checks that the start unlocked it.
		if (mTest.getMethodName().startsWith("theContainerBuild")) {
			BuildStrings.set("app_gooddynamics", "1");
			ReflectionHelpers.setStaticField(MdmUtils.class, "mLocked", true);
		}
		// Makes binding to the store's billing action fail, so the billing notification is what
		// shows.
		if (mTest.getMethodName().endsWith("WithoutTheStoreShowsTheBillingNotification"))
			shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		mApp = RuntimeEnvironment.getApplication();
		mMain = Program.start(mApp);
		// Agreement tests leave the dialog open to press its buttons themselves.
		if (!mTest.getMethodName().startsWith("theAgreement"))
			button(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
	}

	@After
	public void tearDown() {
		// Clears the build strings so the build chosen for one test does not reach the next.
		BuildStrings.clear();
		ReflectionHelpers.setStaticField(BriaVoipService.class, "smInstance", null);
		ReflectionHelpers.setStaticField(BriaVoipService.class, "mbStartForeGround", false);
	}

	private static void idle() {
		// Runs the main looper for 100 ms of its clock, so posts due within that span run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static void button(AlertDialog dialog, int which) {
		// Clicks the dialog's button and then idles, so the dialog's handler and anything it posts
		// run.
		dialog.getButton(which).performClick();
		idle();
	}

	private BaseScreen details() {
		return mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
	}

	private void tab(ENavigation tab) {
		// The tab's position among the navigation control's children is taken as the enum's
		// ordinal, so the two orders must match.
		ViewGroup tabs = (ViewGroup) mMain.findViewById(R.id.navigation_control);
		tabs.getChildAt(tab.ordinal()).findViewById(R.id.ibTabButton).performClick();
		idle();
	}

	private ListView moreList() {
		// Phone first, so More is a real tab change even when it is already selected.
		tab(ENavigation.Phone);
		tab(ENavigation.More);
		// Presses back up to three times while a sub-screen of More is showing; for example, after
		// the licence entry one back returns to MainMoreScreen. The assertion after fails if three
		// are not enough.
		for (int i = 0; i < 3 && details().getScreen() != EScreen.MainMoreScreen; i++) {
			mMain.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			idle();
		}
		assertEquals(EScreen.MainMoreScreen, details().getScreen());
		return (ListView) mMain.findViewById(R.id.lvMore);
	}

	private void entry(int position) {
		ListView list = moreList();
		// The row view comes from the adapter, and its position is passed as the item id as well.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	@Test
	public void theMoreTabOpensEachOfItsEntries() {
		entry(0);
		assertEquals(EScreen.AccountsMoreScreen2, details().getScreen());
		entry(1);
		// The second entry starts PreferencesAct as a separate activity instead of a details
		// screen.
		assertEquals(PreferencesAct.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
		entry(2);
		assertEquals(EScreen.LicenseMoreScreen, details().getScreen());
		// This build's list has exactly three entries.
		assertEquals(3, moreList().getAdapter().getCount());
	}

	private <T extends Activity> T opened(Class<T> type) {
		// Takes the next queued activity, checks its class, and then points binds to
		// BriaVoipService at the running service's binder, so the new activity reaches that same
		// service when setup binds.
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, BriaVoipService.class),
				BriaVoipService.Instance().onBind(null));
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		Hub.idle();
		return activity;
	}

	private static void click(PreferenceActivity screen, String key) {
		ListView list = screen.getListView();
		// The row whose adapter item is the very Preference for the key, compared by identity; if
		// no row matches, nothing is clicked and the method only idles.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == screen.findPreference(key))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle();
	}

	/**
	 * Pause and stop without destroy, as when the user moves to another screen.
	 */
	private void leave(Activity activity) {
		Instrumentation android = InstrumentationRegistry.getInstrumentation();
		android.callActivityOnPause(activity);
		android.callActivityOnStop(activity);
	}

	/** The program started again from the launcher in a new process, as after the old one was ended. */
	private void restart() {
		// The old main activity is paused, stopped and destroyed before Program.start runs its
		// whole start again, service reset included.
		leave(mMain);
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(mMain);
		idle();
		mMain = Program.start(mApp);
	}

	private int searchBarColour() {
		tab(ENavigation.Contacts);
		GradientDrawable bar = (GradientDrawable) mMain.findViewById(R.id.contact_screen_search_box_layout).getBackground();
		// Index 1 of the search box's gradient colours is the one the colour setting is checked
		// against.
		return bar.getColors()[1];
	}

	@Test
	public void aSettingAndAColourChosenOnTheSettingsScreensAreShownAndKeptAcrossARestart() {
		entry(1);
		PreferencesAct settings = opened(PreferencesAct.class);
		((ListPreference) settings.findPreference("CallIntercept")).setValue("Always");
		click(settings, "Colors");
		CustomColorPickerPreferenceActivity colours = opened(CustomColorPickerPreferenceActivity.class);
		click(colours, "ColorSearchBar");
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(picker).getView()).setText("FF336699");
		button(picker, DialogInterface.BUTTON_POSITIVE);
		assertTrue(colours.getApplyColorButton().isEnabled());
		// Apply opens a confirming dialog; its positive button commits the colour and finishes the
		// picker activity.
		colours.getApplyColorButton().performClick();
		button(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(colours.isFinishing());
		// The settings screen is only left, not destroyed, before the contacts search bar is
		// checked.
		leave(settings);
		Hub.idle();
		assertEquals(0xFF336699, searchBarColour());

		restart();
		// Both the colour and the intercept choice must still hold after the activity is destroyed
		// and the program started again.
		assertEquals(0xFF336699, searchBarColour());
		assertEquals(EInterceptType.Always, mMain.getUIController().getSettingsUICBase().getUICtrlEvents()
				.<EInterceptType>getEnum(ESetting.CallIntercept, EInterceptType.class));
	}

	private String text(int id) {
		// Reads a text view from the current details screen's layout.
		return ((TextView) details().getScreenLayout().findViewById(id)).getText().toString();
	}

	private void verifyKey(String key) {
		((EditText) details().getScreenLayout().findViewById(R.id.etLicenseKey)).setText(key);
		details().getScreenLayout().findViewById(R.id.bLicenseVerify).performClick();
		idle();
	}

	@Test
	public void aKeyEnteredOnTheLicenceScreenIsRefusedAndTheRefusalShows() throws Exception {
		RefusingLicenseServer server = new RefusingLicenseServer();
		try {
			ISettingsUiCtrlActions settings = mMain.getUIController().getSettingsUICBase().getUICtrlEvents();
			// The licence server URL and the codec brand are set, then read by the program on the
			// restart below.
			settings.set(ESetting.CpLicenseServerUrl, server.getUrl());
			settings.set(ESetting.G729LicenseBrand, "G729");
			restart();
			// The restart lands on the licence screen, since the base licence is not held.
			assertEquals(EScreen.LicenseMoreScreen, details().getScreen());
			verifyKey("");
			// An empty key yields the request-exception message rather than the server's refusal.
			assertEquals(mApp.getString(R.string.tLicErr_ResponseLicenseRequestException), text(R.id.tvLicenseResult));
			verifyKey("KEY-1234");
			Hub.idleUntil("the refusal", () -> RefusingLicenseServer.REFUSAL.equals(text(R.id.tvLicenseResult)));
			// The server keeps request bodies in order: the first is the base key's, the second
			// the codec key's.
			assertTrue(server.getRequests().get(0).contains("<Key>KEY-1234</Key>"));

			// With the codec brand set, the list has a fourth entry, opening the codec licence
			// screen.
			entry(3);
			assertEquals(mApp.getString(R.string.tEnterG729LicenceKey), text(R.id.tvLicenseInfo));
			verifyKey("G729-KEY");
			Hub.idleUntil("the refusal", () -> RefusingLicenseServer.REFUSAL.equals(text(R.id.tvLicenseResult)));
			assertTrue(server.getRequests().get(1).contains("<Key>G729-KEY</Key>"));
			mMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.UpgradeToPremium);
			idle();
			// The upgrade screen asks for the base key again, and the base licence is still not
			// held after the refusals.
			assertEquals(mApp.getString(R.string.tEnterBaseLicenceKey), text(R.id.tvLicenseInfo));
			assertFalse(mMain.getUIController().getLicenseUICBase().getUICtrlEvents().isLicensed(ELicenseType.eBaseLicense));
		} finally {
			server.stop();
		}
	}

	private ListView premiumFeatures() {
		// In a store build the fourth entry opens the premium features list.
		entry(3);
		assertEquals(EScreen.InAppBillingPremiumFeaturesMoreScreen, details().getScreen());
		return (ListView) details().getScreenLayout().findViewById(R.id.lvMore);
	}

	private void buy(ListView items, EBillingItem item) {
		// A billing item's row is found at its enum ordinal, so the list must follow the enum's
		// order.
		items.performItemClick(items.getAdapter().getView(item.ordinal(), null, items), item.ordinal(), item.ordinal());
		Hub.idle();
	}

	@Test
	@Config(shadows = BuildStrings.class)
	public void aStoreBuildListsThePremiumFeaturesAndAPurchaseEndsUnpaid() {
		ListView items = premiumFeatures();
		assertEquals(EBillingItem.values().length, items.getAdapter().getCount());
		buy(items, EBillingItem.G729Codec);
		// No store completes the purchase, so the item stays unpaid.
		assertFalse(mMain.getUIController().getBillingUICBase().getUICtrlEvents().isPurchased(EBillingItem.G729Codec));
	}

	@Test
	@Config(shadows = BuildStrings.class)
	public void aStoreBuildWithoutTheStoreShowsTheBillingNotification() {
		buy(premiumFeatures(), EBillingItem.G729Codec);
		// With the billing service unbindable, buying shows the notification dialog; its close
		// button dismisses it.
		Dialog notification = ShadowDialog.getLatestDialog();
		assertTrue(notification.isShowing());
		notification.findViewById(R.id.btnInAppBillingNotificationClose).performClick();
		assertFalse(notification.isShowing());
	}

	@Test
	public void theAgreementDeclinedEndsTheProgramAndAcceptedIsNotAskedAgain() {
		// The service is captured before declining, because restart resets the service and starts
		// a new one.
		BriaVoipService service = BriaVoipService.Instance();
		button(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		// Declining finishes the main activity; after the restart, the old service shows that it
		// stopped itself.
		assertTrue(mMain.isFinishing());
		restart();
		assertTrue(shadowOf(service).isStoppedBySelf());

		AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(agreement.isShowing());
		button(agreement, DialogInterface.BUTTON_POSITIVE);
		restart();
		// Once accepted, the restart shows no new agreement: the latest alert dialog is still the
		// one accepted.
		assertEquals(agreement, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void sendLogOnTheSettingsScreenUploadsTheLogAndReportsIt() throws Exception {
		LogServer logServer = new LogServer();
		try {
			mMain.getUIController().getSettingsUICBase().getUICtrlEvents().set(ESetting.SendLogServerUrl, logServer.url());
			// Writes a line so the log has content to upload.
			Log.d("Test", "a line for the log");
			entry(1);
			click(opened(PreferencesAct.class), "SendLog");
			// Waits for the report dialog whose message begins "The log was sent."; the server
			// then holds exactly one uploaded file.
			Hub.idleUntil("no report shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("The log was sent."));
			assertEquals(1, logServer.files().size());
		} finally {
			logServer.stop();
		}
	}

	@Test
	public void aRemoteDebugSessionStartedFromItsEntryShowsTheHelpDesksMessage() throws Exception {
		HelpDeskServer helpDesk = new HelpDeskServer("helpdesk", "letmein");
		try {
			ISettingsUiCtrlActions settings = mMain.getUIController().getSettingsUICBase().getUICtrlEvents();
			// The remote debug feature and its URLs and credentials are set before the restart
			// that reads them; the fourth entry of the list then starts the session.
			settings.set(ESetting.FeatureRemoteDebug, true);
			settings.set(ESetting.RemoteDebugAuthUrl, helpDesk.authUrl());
			settings.set(ESetting.RemoteDebugUrl, helpDesk.webSocketUrl());
			settings.set(ESetting.RemoteDebugAuthUser, "helpdesk");
			settings.set(ESetting.RemoteDebugAuthPassword, "letmein");
			restart();
			entry(3);
			// A message reaching the help desk means the session connected; "init" is sent back as
			// the help desk's reply.
			Hub.idleUntil("the session's request", () -> helpDesk.nextMessage() != null);
			helpDesk.send("init");
			Hub.idleUntil("the help desk's message", () -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
					&& mApp.getString(R.string.tRemoteDebug).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
			assertEquals(mApp.getString(R.string.tRemoteDebugConnected),
					String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		} finally {
			// The session is disconnected before the help desk stops, whether or not the test
			// passed.
			mMain.getUIController().getRemoteDebugUICBase().getUICtrlEvents().disconnect();
			helpDesk.stop();
		}
	}

	private WebView page(int entry) {
		// Opens the entry and checks it is a web view screen before returning its WebView.
		entry(entry);
		assertEquals(EScreen.CustomWebViewScreen, details().getScreen());
		return (WebView) details().getScreenLayout().findViewById(R.id.custom_web_view);
	}

	@Test
	public void theCallManagementAndE911PagesLoadFromTheCarriersPortal() throws Exception {
		CarrierPortalServer portal = new CarrierPortalServer();
		try {
			portal.addSubscriber("alice", "secret");
			portal.setE911Address("alice", "10 Front St W", "Toronto", "ON", "M5J 1E3");
			ISettingsUiCtrlActions settings = mMain.getUIController().getSettingsUICBase().getUICtrlEvents();
			// Both portal features, the portal URL and the provisioning credentials are set before
			// the restart, so the list gains the portal entries at positions 3 and 5.
			settings.set(ESetting.FeatureRogersCallManagement, true);
			settings.set(ESetting.FeatureRogersE911Address, true);
			settings.set(ESetting.CarrierPortalUrl, portal.getUrl());
			settings.set(ESetting.ProvisioningUsername, "alice");
			settings.set(ESetting.ProvisioningPassword, "secret");
			restart();

			assertEquals(portal.getUrl() + "callmanagement/rules", shadowOf(page(3)).getLastLoadedUrl());
			WebView e911 = page(5);
			assertEquals(portal.getUrl() + "e911", shadowOf(e911).getLastLoadedUrl());
			// the browser engine's part: the page has loaded
			shadowOf(e911).getWebViewClient().onPageFinished(e911, portal.getUrl() + "e911");
			// Waits until the program's formatted address equals the one the portal holds for the
			// subscriber.
			Hub.idleUntil("the E911 address", () -> "10 Front St W, Toronto, ON M5J 1E3".equals(
					mMain.getUIController().getE911AddressManagementUICBase().getUICtrlEvents().getFormattedE911Address()));
		} finally {
			portal.stop();
		}
	}

	@Test
	@Config(shadows = BuildStrings.class)
	public void theContainerBuildStartsAuthorizedByTheContainer() {
		// After the start, the container build must be unlocked and showing the licence screen.
		Hub.idle();
		assertFalse(MdmUtils.isAppLocked());
		assertEquals(EScreen.LicenseMoreScreen, details().getScreen());
	}
}
