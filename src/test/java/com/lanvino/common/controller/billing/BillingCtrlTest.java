/*
 * Exercises the hub's billing controller. Each test clears the app state, starts a hub and
 * attaches a recording observer, then drives purchases in one of two ways: through the public
 * purchase call, or by calling the controller's own store-listener callback directly. The observer
 * turns every callback into a string in mEvents, so the tests can compare whole event lists.
 * Purchase state is read back three ways: from the billing actions, from the settings a purchase
 * switches, and from the stored list of purchased items.
 */
package com.lanvino.common.controller.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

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

@RunWith(RobolectricTestRunner.class)
public class BillingCtrlTest {
	private Context mContext;
	private Controller mController;
	private ISettingsCtrlActions mSettings;
	private IBillingCtrlActions mBilling;
	/**
	 * Filled by mObserver in callback order. JUnit makes a new instance for each test, so every
	 * test starts with it empty.
	 */
	private final List<String> mEvents = new ArrayList<String>();

	private final IBillingCtrlObserver mObserver = new IBillingCtrlObserver() {
		@Override
		public void onItemPurchasedStateChange(EBillingItem item, boolean isPurchased) {
			// Logs the item's string form, a space and the flag, e.g. "VideoFeature true", which
			// is the format the assertions expect.
			mEvents.add(item + " " + isPurchased);
		}

		@Override
		public void onBillingNotificationPending() {
			mEvents.add("notification");
		}

		@Override
		public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {
		}
	};

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		AppState.fresh(mContext);
		start();
	}

	/**
	 * Shared by setUp and the restart in the persistence test. Calling it again makes every field
	 * point at the new hub's controllers.
	 */
	private void start() {
		mController = Hub.start(mContext);
		mSettings = mController.getSettingsCtrl().getEvents();
		mBilling = mController.getBillingCtrl().getEvents();
		// Without this observer the event assertions would see no callbacks at all.
		mController.getBillingCtrl().getObservable().attachObserver(mObserver);
	}

	@After
	public void tearDown() throws Throwable {
		mController.shutDown();
	}

	/** The test plays a store that reports the user paid: the hub's billing controller is the store's listener. */
	private IBillingImplListener paidStore() {
		// The hub's billing controller is a BillingCtrl, which is an IBillingImplListener. Calling
		// its callbacks here reports store results without any store.
		return (BillingCtrl) mController.getBillingCtrl();
	}

	/**
	 * Fails on the first setting whose boolean differs from on, with that setting's name as the
	 * message.
	 */
	private void assertSettings(boolean on, ESetting... settings) {
		for (ESetting setting : settings)
			assertEquals(setting.name(), on, mSettings.getBool(setting));
	}

	@Test
	public void nothingIsPurchasedByDefaultAndThePurchaseGatesHold() {
		for (EBillingItem item : EBillingItem.values())
			assertFalse(item.name(), mBilling.isPurchased(item));
		assertFalse(mBilling.isBillingSupported());
		assertFalse(mSettings.broadWorksEnabled());

		// Billing is unsupported here, so this request must change nothing. Idling the main looper
		// first runs anything the request posted, so the checks below see its effect.
		mBilling.purchase(EBillingItem.BroadWorksFeature, mContext);
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(mBilling.isPurchased(EBillingItem.BroadWorksFeature));
		assertFalse(mSettings.broadWorksEnabled());
		assertTrue(mEvents.isEmpty());
	}

	@Test
	public void anAutoBuySettingCountsAsPurchasedAndOutlivesARevoke() {
		// The setting alone makes the item count as purchased.
		mSettings.set(ESetting.FeatureAutoBuyImps, true);
		assertTrue(mBilling.isPurchased(EBillingItem.IMPSFeature));

		// A store revoke must not undo a purchase granted by the setting.
		paidStore().onItemPurchasedStateChange(EBillingItem.IMPSFeature, false);

		assertTrue(mBilling.isPurchased(EBillingItem.IMPSFeature));
		assertTrue(mEvents.isEmpty());
		// The purchased-items setting stays empty, so the setting-granted purchase is never stored
		// as a bought item.
		assertEquals("", mSettings.getStr(ESetting.BillingPurchasedItems));
	}

	@Test
	public void aBoughtItemSwitchesItsSettingsOnReachesObserversAndIsKept() throws Throwable {
		paidStore().onItemPurchasedStateChange(EBillingItem.VideoFeature, true);
		// A duplicate report must not produce a second event, as the single-entry list below
		// shows.
		paidStore().onItemPurchasedStateChange(EBillingItem.VideoFeature, true);

		assertTrue(mBilling.isPurchased(EBillingItem.VideoFeature));
		assertSettings(true, ESetting.H264Wifi, ESetting.H264Cell, ESetting.VP8Wifi, ESetting.VP8Cell, ESetting.VideoEnabled);
		assertEquals(Arrays.asList("VideoFeature true"), mEvents);

		// Restarts as setUp does, with AppState.fresh run again. The purchase must still read as
		// bought, and an item that was never bought must not.
		mController.shutDown();
		AppState.fresh(mContext);
		start();
		assertTrue(mBilling.isPurchased(EBillingItem.VideoFeature));
		assertFalse(mBilling.isPurchased(EBillingItem.G729Codec));
	}

	@Test
	public void aRevokedItemSwitchesOnlyItsOwnSettingsOff() {
		paidStore().onItemPurchasedStateChange(EBillingItem.G729Codec, true);
		paidStore().onItemPurchasedStateChange(EBillingItem.IMPSFeature, true);
		// Drops the two purchase events so that only the revoke's event is checked.
		mEvents.clear();

		paidStore().onItemPurchasedStateChange(EBillingItem.G729Codec, false);

		assertFalse(mBilling.isPurchased(EBillingItem.G729Codec));
		assertSettings(false, ESetting.G729Cell, ESetting.G729Wifi);
		// The item that is still bought keeps its settings on.
		assertSettings(true, ESetting.ImPresence, ESetting.Sms);
		assertEquals(Arrays.asList("G729Codec false"), mEvents);
		// The stored list now holds only the remaining item's name.
		assertEquals("IMPSFeature", mSettings.getStr(ESetting.BillingPurchasedItems));
	}
}
