/*
 * Tests the call management controller against a local carrier portal server holding one
 * subscriber. setUp points the portal URL and the provisioning credential settings at that server.
 * It attaches an observer that logs "portal" or "title" followed by the active-rule state for each
 * rule update, and "refresh" followed by the item's name and URL for each page refresh. Portal
 * answers arrive later, so tests wait through awaitEvents; page titles are handled at once.
 */
package com.lanvino.common.controller.callmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.testsupport.AppState;
import com.lanvino.testsupport.Hub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import carrierportal.CarrierPortalServer;

@RunWith(RobolectricTestRunner.class)
public class CallManagementCtrlTest {
	private Controller mController;
	private CarrierPortalServer mPortal;
	private ISettingsCtrlActions mSettings;
	private ICallManagementCtrlEvents mCallManagement;
	private final List<String> mEvents = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AppState.fresh(context);
		mPortal = new CarrierPortalServer();
		mPortal.addSubscriber("alice", "secret");
		mController = Hub.start(context);
		mSettings = mController.getSettingsCtrl().getEvents();
		// These are set after the hub starts. The password test changes the password between two
		// requests, so the credentials are read when a request is made.
		mSettings.set(ESetting.CarrierPortalUrl, mPortal.getUrl());
		mSettings.set(ESetting.ProvisioningUsername, "alice");
		mSettings.set(ESetting.ProvisioningPassword, "secret");
		mCallManagement = mController.getCallManagementCtrl().getEvents();
		mController.getCallManagementCtrl().getObservable().attachObserver(new ICallManagementCtrlObserver() {
			@Override
			public void onActiveRuleUpdated(boolean isFromTitleHash) {
				// hasActiveRule is read inside the callback, so each entry records the state at
				// the moment of notification.
				mEvents.add((isFromTitleHash ? "title " : "portal ") + mCallManagement.hasActiveRule());
			}

			@Override
			public void onRefreshWebView(CallManagementItem item) {
				mEvents.add("refresh " + item.getName() + " " + item.getUrl());
			}

			@Override
			public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {
			}
		});
	}

	@After
	public void tearDown() throws Throwable {
		mController.shutDown();
		mPortal.stop();
	}

	private void awaitEvents(final int count) throws InterruptedException {
		// Uses Hub.idleUntil to run until at least count events are logged.
		Hub.idleUntil("no answer from the portal", () -> mEvents.size() >= count);
	}

	@Test
	public void activeRuleIsAskedFromThePortalAndItsPagesAreRefreshed() throws Exception {
		mPortal.setActiveRule("alice", true);

		mCallManagement.requestActiveRule();
		awaitEvents(1);
		// Called only after the rule answer arrives, so the refresh event is second in the list.
		mCallManagement.refreshBlockedNumberWebView();

		assertTrue(mCallManagement.hasActiveRule());
		// The expected URL appends "callmanagement/blockednumbers" directly to the portal URL, so
		// getUrl() ends with a slash.
		assertEquals(Arrays.asList("portal true", "refresh tCallManagementBlockedNumbers " + mPortal.getUrl() + "callmanagement/blockednumbers"), mEvents);
		for (CallManagementItem item : mCallManagement.getItems())
			assertTrue(item.getUrl().startsWith(mPortal.getUrl() + "callmanagement/"));
	}

	@Test
	public void pageTitleTellsTheRuleAfterItsHashOnly() {
		// Only the text after '#' in a title sets the rule. A title with no '#' leaves the rule as
		// it was and sends no event, which is why only two "title" events are logged.
		mCallManagement.webViewFinishedLoading(mPortal.getUrl() + "callmanagement/rules", "Call rules#true");
		assertTrue(mCallManagement.hasActiveRule());

		mCallManagement.webViewFinishedLoading(mPortal.getUrl() + "callmanagement/rules", "Call rules");
		assertTrue(mCallManagement.hasActiveRule());

		mCallManagement.webViewFinishedLoading(mPortal.getUrl() + "callmanagement/rules", "Call rules#false");
		assertFalse(mCallManagement.hasActiveRule());
		assertEquals(Arrays.asList("title true", "title false"), mEvents);
	}

	@Test
	public void refusedRequestIsNotTakenForAnAnswer() throws Exception {
		mPortal.setActiveRule("alice", true);
		// The first request goes out with a wrong password and is refused. The expected list holds
		// a single event, so the refusal sends no rule update.
		mSettings.set(ESetting.ProvisioningPassword, "wrong");
		mCallManagement.requestActiveRule();
		mSettings.set(ESetting.ProvisioningPassword, "secret");
		mCallManagement.requestActiveRule();
		awaitEvents(1);

		assertEquals(Arrays.asList("portal true"), mEvents);
	}
}
