/*
 * Checks that the E911 address controller fetches the subscriber's address from a
 * CarrierPortalServer when the web view finishes the portal's E911 page, and not when it finishes
 * other portal pages. setUp starts the portal with subscriber alice, then points the settings'
 * portal URL and provisioning credentials at it through the started controller. It also attaches
 * an observer that records the formatted address at each update. The test drives
 * webViewFinishedLoading and waits on that record through awaitUpdates. tearDown shuts the
 * controller down before it stops the portal.
 */
package com.lanvino.common.controller.e911;

import static org.junit.Assert.assertEquals;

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
public class E911AddressManagementCtrlTest {
	private Controller mController;
	private CarrierPortalServer mPortal;
	private ISettingsCtrlActions mSettings;
	private IE911AddressManagementCtrlEvents mE911;
	/**
	 * Filled by the observer in the order the updates arrive; awaitUpdates polls its size.
	 */
	private final List<String> mAddresses = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AppState.fresh(context);
		mPortal = new CarrierPortalServer();
		mPortal.addSubscriber("alice", "secret");
		mController = Hub.start(context);
		mSettings = mController.getSettingsCtrl().getEvents();
		// Set only after Hub.start, because mSettings is taken from the started controller.
		mSettings.set(ESetting.CarrierPortalUrl, mPortal.getUrl());
		mSettings.set(ESetting.ProvisioningUsername, "alice");
		mSettings.set(ESetting.ProvisioningPassword, "secret");
		mE911 = mController.getE911AddressCtrl().getEvents();
		mController.getE911AddressCtrl().getObservable().attachObserver(new IE911AddressManagementCtrlObserver() {
			@Override
			public void onE911AddressUpdated() {
				mAddresses.add(mE911.getFormattedE911Address());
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

	private void awaitUpdates(final int count) throws InterruptedException {
		// Waits for at least count entries rather than exactly count, so the test's own
		// assertEquals is what catches an extra update.
		Hub.idleUntil("no address from the portal", () -> mAddresses.size() >= count);
	}

	@Test
	public void finishedE911PageAsksAgainAndOtherPagesDoNot() throws Exception {
		mPortal.addSubscriber("bob", "pass");
		// Bob has a full address, while alice's street and province are empty, so a fetch for
		// alice has only a city and a postal code to format.
		mPortal.setE911Address("bob", "1 Other St", "Toronto", "ON", "M5V 1A1");
		mPortal.setE911Address("alice", "", "Ottawa", "", "K1A 0A6");
		mSettings.set(ESetting.ProvisioningUsername, "bob");
		mSettings.set(ESetting.ProvisioningPassword, "pass");
		// Bob's credentials are active while the call-rules page finishes, so a fetch caused by
		// this page would record bob's address and break the exact list checked below.
		mE911.webViewFinishedLoading(mPortal.getUrl() + "callmanagement/rules", "Call rules");
		mSettings.set(ESetting.ProvisioningUsername, "alice");
		mSettings.set(ESetting.ProvisioningPassword, "secret");
		// Alice's credentials are restored first, so the single update expected must come from her
		// portal entry.
		mE911.webViewFinishedLoading(mPortal.getUrl() + "e911", "E911 address");
		awaitUpdates(1);

		// The empty street and province are left out, which leaves "Ottawa" and "K1A 0A6" joined
		// by ", ".
		assertEquals(Arrays.asList("Ottawa, K1A 0A6"), mAddresses);
	}
}
