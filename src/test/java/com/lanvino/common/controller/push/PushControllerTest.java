/*
 * Checks the push controller through the hub against a local push server. It stores a GCM
 * registration token keyed by app version, hands a push-enabled account to the push server when
 * the app goes to the background and takes it back in the foreground, and announces a
 * push-initiated shutdown while that account is in a call. setUp points ESetting.PushServerUrl at
 * the local server before the tests fetch the controller's actions. The background and shutdown
 * tests first call pushAccount, which holds the base licence and enables a registered account with
 * push notifications.
 */
package com.lanvino.common.controller.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.Licences;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.testsupport.Hub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pushserver.PushServer;

/**
 * Push through the hub: the GCM token kept per app version, and the push server registration
 * that stands in for the SIP registration while the app is in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class PushControllerTest {
	private Hub mHub;
	private IPushCtrlActions mPush;
	private PushServer mServer;

	@Before
	public void setUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		mServer = new PushServer();
		mServer.addUser("alice", "secret");
		mHub = new Hub(context);
		mHub.settings.set(ESetting.PushServerUrl, mServer.getUrl());
		mPush = mHub.controller.getPushCtrl().getEvents();
	}

	@After
	public void tearDown() throws Throwable {
		mHub.controller.shutDown();
		mServer.stop();
	}

	private String gcmToken() throws Exception {
		// Asks GoogleCloudMessaging for a token with a fixed sender id; the tests only compare it
		// with what the controller stores and what the push server receives.
		return GoogleCloudMessaging.getInstance(RuntimeEnvironment.getApplication()).register("1234567");
	}

	@Test
	public void gcmTokenIsKeptForTheAppVersionItWasGotWith() throws Exception {
		String token = gcmToken();
		// The second argument is the app version that the token is stored under.
		mPush.saveGcmRegistrationId(token, 7);

		assertEquals(token, mPush.getGcmRegistrationId(7));
		// No token was saved for version 8, so the lookup gives an empty string rather than the
		// version-7 token.
		assertEquals("", mPush.getGcmRegistrationId(8));
	}

	/** Alice's registered account Work uses push; enabling an account lies behind the licence gate. */
	private void pushAccount() throws Exception {
		Licences.hold(ELicenseType.eBaseLicense);
		Account account = mHub.registeredAccount("Work", "alice");
		account.set(EAccSetting.UsePushNotifications, true);
		mHub.accounts.changeAccount(account, true);
		// Lets the account change settle before the caller goes on.
		Hub.idle();
	}

	@Test
	public void backgroundRegistersAtThePushServerAndForegroundEnablesTheAccountAgain() throws Exception {
		pushAccount();
		String token = gcmToken();
		mPush.saveGcmRegistrationId(token, 7);

		// The timer is started before the background flag is set, and the handover is then awaited
		// rather than expected at once.
		mPush.startPushTimer(100);
		mPush.setIsBackground(true);
		// A handover shows locally as the account becoming disabled, so the wait polls isEnabled.
		Hub.idleUntil("the account was not handed to the push server", () -> !mHub.accounts.getAccount("Work").isEnabled());

		JSONObject registration = mServer.registration("alice");
		assertEquals(token, registration.getString("token"));
		// The instance id is sent as a urn:uuid value in angle brackets.
		assertTrue(registration.getString("sip.instance").startsWith("<urn:uuid:"));
		assertTrue(mHub.settings.getBool(ESetting.PushRegistered));
		// The disabled account still counts as one with active push.
		assertEquals(1, mHub.accounts.getAccountsWithActivePush().size());

		mPush.setIsBackground(false);
		// Passing null re-enables the one push account, after which no account has active push.
		mPush.enableAccounts(null);
		Hub.idle();
		assertTrue(mHub.accounts.getAccount("Work").isEnabled());
		assertEquals(0, mHub.accounts.getAccountsWithActivePush().size());
	}

	@Test
	public void shutdownIsAnnouncedWhenThePushAccountIsInACall() throws Exception {
		pushAccount();
		// Places a call from the push account, so that account is in a call when shutdown is
		// prepared.
		mHub.controller.getPhoneCtrl().getEvents().call("bob", "Work");
		Hub.idle();
		// A one-element array lets the anonymous observer set a flag that the test method can
		// read.
		final boolean[] announced = { false };
		mHub.controller.getPushCtrl().getObservable().attachObserver(new IPushCtrlObserver() {
			@Override
			public void onPushInitiatedShutdown() {
				announced[0] = true;
			}

			@Override
			public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {
			}
		});

		// With the call up, preparing shutdown must reach observers through
		// onPushInitiatedShutdown.
		mPush.prepareAppShutdown();
		Hub.idle();
		assertTrue(announced[0]);
	}
}
