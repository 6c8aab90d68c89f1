/*
 * Runs one Facebook flow through the hub's Facebook controller against FacebookServer: log in,
 * request a friend's statuses, publish, and log out. An observer turns each callback into a line
 * in mEvents, and the last assertion checks their order. The feature setting is switched on before
 * the controller is used. Hub.idle between steps lets the asynchronous work deliver its callbacks.
 * tearDown shuts the controller down and resets FacebookServer's static state.
 */
package com.lanvino.common.controller.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.testsupport.Hub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import facebook.FacebookServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookControllerTest {
	/**
	 * Built as a field initializer, so each test method gets its own Hub with the instance JUnit
	 * creates for it.
	 */
	private final Hub mHub = new Hub(RuntimeEnvironment.getApplication());
	private final List<String> mEvents = new ArrayList<String>();

	@After
	public void tearDown() throws Throwable {
		mHub.controller.shutDown();
		FacebookServer.reset();
	}

	@Test
	public void loginFriendsStatusesAndShare() {
		mHub.settings.set(ESetting.FeatureFacebook, true);
		FacebookServer.signIn("alice");
		// Friend 1001 gets one status padded with spaces and one of spaces only; the assertions
		// below show that the blank one is dropped and the other is trimmed.
		FacebookServer.addStatus("1001", "  At the lake  ", 1700000000L);
		FacebookServer.addStatus("1001", " ", 1700000100L);
		final IFacebookCtrlActions facebook = mHub.controller.getFacebookCtrl().getEvents();
		mHub.controller.getFacebookCtrl().getObservable().attachObserver(new IFacebookCtrlObserver() {
			@Override
			public void onFacebookLoginStateChanged() {
				mEvents.add("login " + facebook.isLoggedIn());
			}

			@Override
			public void onFacebookFriendStatusesDelivered() {
				mEvents.add("statuses");
			}

			@Override
			public void onFacebookPublishCompleted(FacebookController.FacebookPublishState state) {
				mEvents.add("publish " + state);
			}

			@Override
			public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {
			}
		});
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		facebook.doLogin(activity);
		Hub.idle();
		facebook.requestFriendsStatuses("1001", 40);
		Hub.idle();
		List<FacebookStatus> statuses = facebook.getFriendsStatuses("1001");
		// Only one status is left of the two added above, which shows the blank one was dropped.
		assertEquals(1, statuses.size());
		assertEquals("At the lake", statuses.get(0).getMessage());

		facebook.createPublishDialog(activity);
		Hub.idle();
		// The published post's link is the Play Store details page for the activity's package
		// name.
		assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(),
				FacebookServer.posts().get(0).getString("link"));

		facebook.doLogout();
		assertFalse(facebook.isLoggedIn());
		// The "login false" entry is recorded without any Hub.idle after doLogout, so the logout
		// callback has run before doLogout returns.
		assertEquals(Arrays.asList("login true", "statuses", "publish SUCCESS", "login false"), mEvents);
	}
}
