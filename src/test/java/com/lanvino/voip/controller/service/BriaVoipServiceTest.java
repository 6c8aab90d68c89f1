/*
 * Exercises the voice service the way the host would, since Robolectric only queues the intents
 * the program passes to startService: each test takes the queued intent, builds the service from
 * it and calls onStartCommand by hand. Every test starts from fresh process state, with an empty
 * native library file in place and the contacts provider registered. The tests then send system
 * broadcasts or a push message and check the effect through the controller, the SIP server's
 * registrations or the push account's enabled state. After each test the service's two static
 * fields are set back to null and false.
 */
package com.lanvino.voip.controller.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.Licences;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.testsupport.AppState;
import com.lanvino.testsupport.Hub;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.SplashScreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import contactsprovider.ContactsProvider;
import pushserver.PushServer;
import sipstack.SipServer;

/**
 * The program's start and the service's commands: the splash screen brings the service up and
 * hands its intent to MainActivity; the headset dropping its audio link puts the call back on the
 * earpiece; the device's shutdown unregisters the accounts; a push message enables the push accounts again.
 */
@RunWith(RobolectricTestRunner.class)
public class BriaVoipServiceTest {
	/**
	 * The Robolectric application; set first in setUp because every later step uses it.
	 */
	private Application mApp;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		// Process state is reset before anything touches the application, so settings and licences
		// from an earlier test do not carry over into this one.
		AppState.fresh(mApp);
		// The same empty library file Program.start creates, beside the files directory; the
		// parent directory is made first because createNewFile fails when it is missing.
		File lib = new File(mApp.getFilesDir().getParentFile(), "lib/libnativelib.so");
		lib.getParentFile().mkdirs();
		lib.createNewFile();
		// Registers ContactsProvider under the contacts authority, so contact queries from the
		// program resolve to it.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	@After
	public void tearDown() {
		ReflectionHelpers.setStaticField(BriaVoipService.class, "smInstance", null);
		ReflectionHelpers.setStaticField(BriaVoipService.class, "mbStartForeGround", false);
	}

	/** The host's part: creates the service the program asked for. */
	private BriaVoipService startRequestedService() {
		// Takes the first queued service intent: the assertion fails if it is for another
		// component, and a NullPointerException follows if none was queued. create() runs only
		// onCreate, so onStartCommand is called here with start id 1, as the host would do next.
		Intent intent = shadowOf(mApp).getNextStartedService();
		assertEquals(BriaVoipService.class.getName(), intent.getComponent().getClassName());
		BriaVoipService service = Robolectric.buildService(BriaVoipService.class, intent).create().get();
		service.onStartCommand(intent, 0, 1);
		return service;
	}

	private Account registeredAccount(Controller controller, String user) {
		// The base licence is held before registering, so the account can reach the SIP server;
		// the account name "Work" is what later assertions look up.
		Licences.hold(ELicenseType.eBaseLicense);
		return Hub.registeredAccount(controller, "Work", user);
	}

	@Test
	public void splashStartsTheServiceAndHandsItsIntentToMainActivity() {
		// A sip: VIEW intent, so the test can check that its action and data reach MainActivity
		// unchanged.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("sip:bob@127.0.0.1"));
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, view).setup().get();
		Hub.idle();
		// Until the service is up, the splash starts no activity, so none is queued yet.
		assertNull(shadowOf(mApp).getNextStartedActivity());

		startRequestedService();
		// 200 ms of main-looper time lets the splash's delayed work run once the service exists.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

		Intent main = shadowOf(mApp).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, main.getAction());
		assertEquals("sip:bob@127.0.0.1", main.getDataString());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void headsetDroppingItsAudioLinkPutsTheCallBackOnTheEarpiece() {
		// Nothing else requests the service in this test, so it is started explicitly and then
		// created by startRequestedService.
		mApp.startService(new Intent(mApp, BriaVoipService.class));
		Controller controller = (Controller) startRequestedService().GetController();
		registeredAccount(controller, "alice");
		IPhoneCtrlEvents phone = controller.getPhoneCtrl().getEvents();
		// call returns true once the call is placed; the idle lets the call settle before its
		// output is switched.
		assertTrue(phone.call("bob", null));
		Hub.idle();
		// The output is put on Bluetooth first, so the SCO-disconnect broadcast has something to
		// undo.
		phone.setPhoneAudioOutput(EPhoneAudioOutput.eBluetooth);

		mApp.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
				.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
		Hub.idle();

		assertEquals(EPhoneAudioOutput.eEarpiece, phone.getPhoneAudioOutput());
	}

	@Test
	public void deviceShutdownUnregistersTheAccounts() {
		mApp.startService(new Intent(mApp, BriaVoipService.class));
		BriaVoipService service = startRequestedService();
		registeredAccount((Controller) service.GetController(), "alice");
		assertTrue(SipServer.isRegistered("Work"));

		// The shutdown broadcast reaches the service only as a queued start command; the test
		// takes that intent and hands it over with start id 2.
		mApp.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		Hub.idle();
		Intent command = shadowOf(mApp).getNextStartedService();
		assertEquals(Intent.ACTION_SHUTDOWN, command.getAction());
		service.onStartCommand(command, 0, 2);
		Hub.idle();

		assertFalse(SipServer.isRegistered("Work"));
	}

	@Test
	public void pushMessageEnablesThePushAccountsAgain() throws Exception {
		// One push user; the server is stopped in finally even when an assertion fails.
		PushServer server = new PushServer();
		server.addUser("alice", "secret");
		try {
			mApp.startService(new Intent(mApp, BriaVoipService.class));
			Controller controller = (Controller) startRequestedService().GetController();
			ISettingsCtrlActions settings = controller.getSettingsCtrl().getEvents();
			IAccountsCtrlActions accounts = controller.getAccountsCtrl().getEvents();
			// The push server URL and the push feature are set before the account is registered.
			settings.set(ESetting.PushServerUrl, server.getUrl());
			settings.set(ESetting.FeaturePush, true);
			Account account = registeredAccount(controller, "alice");
			account.set(EAccSetting.UsePushNotifications, true);
			// changeAccount applies the account's push flag.
			accounts.changeAccount(account, true);
			Hub.idle();
			IPushCtrlActions push = controller.getPushCtrl().getEvents();
			// Saves the registration id returned for the given sender id.
			push.saveGcmRegistrationId(GoogleCloudMessaging.getInstance(mApp).register("1234567"), 7);
			// A short push timer and the background flag lead the program to hand the account to
			// the push server, which shows here as the account going disabled.
			push.startPushTimer(100);
			push.setIsBackground(true);
			Hub.idleUntil("the account was not handed to the push server", () -> !accounts.getAccount("Work").isEnabled());

			// A push message arrives as an ordered broadcast in the app's own package category;
			// the receiver queues GcmIntentService, and since create() does not handle the intent,
			// onHandleIntent is called directly with it.
			mApp.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(mApp.getPackageName())
					.putExtra("from", "push"), null);
			Hub.idle();
			Intent message = shadowOf(mApp).getNextStartedService();
			assertEquals(GcmIntentService.class.getName(), message.getComponent().getClassName());
			Robolectric.buildIntentService(GcmIntentService.class, message).create().get().onHandleIntent(message);

			Hub.idleUntil("the push account was not enabled again", () -> accounts.getAccount("Work").isEnabled());
		} finally {
			server.stop();
		}
	}
}
