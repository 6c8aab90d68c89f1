/*
 * Checks the licence controller against a licence server that refuses requests. keyLicensedHub
 * builds a hub, clears every licence state, points CpLicenseServerUrl at the server and attaches
 * an observer that records verification results and not-allowed notices as strings. The server is
 * stopped after each test. The market test instead builds its own controller over a context whose
 * resources mark it as a market build, then advances the main looper to run repeated licence
 * checks.
 */
package com.lanvino.common.controller.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.util.LicenseTracking;
import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.UtilsController;
import com.lanvino.testsupport.AppState;
import com.lanvino.testsupport.Hub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import licenseserver.RefusingLicenseServer;
import sipstack.SipServer;

@RunWith(RobolectricTestRunner.class)
public class LicenseControllerTest {
	private final List<String> mEvents = new ArrayList<String>();
	private RefusingLicenseServer mServer;

	private final ILicenseCtrlObserver mObserver = new ILicenseCtrlObserver() {
		@Override
		public void onRequestedLicenseVerified1(ELicenseType type, boolean approved, String reason, ELicenseVerificationError error) {
			mEvents.add(type + " " + approved + " " + error + " " + reason);
		}

		@Override
		public void onLicenseNotAllowed() {
			mEvents.add("not allowed");
		}

		@Override
		public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrlBase) {
		}
	};

	private Hub keyLicensedHub() throws Exception {
		Hub hub = new Hub(RuntimeEnvironment.getApplication());
		// no key entered yet
		Licences.reset();
		mServer = new RefusingLicenseServer();
		hub.settings.set(ESetting.CpLicenseServerUrl, mServer.getUrl());
		hub.controller.getLicenseCtrl().getObservable().attachObserver(mObserver);
		return hub;
	}

	@After
	public void stopServer() {
		if (mServer != null)
			mServer.stop();
	}

	@Test
	public void cancelledValidationReportsNothing() throws Exception {
		ILicenseCtrlActions licence = keyLicensedHub().controller.getLicenseCtrl().getEvents();
		// Cancelled right after starting; the sleep and idle give any late reply time to arrive,
		// and none may reach the observer.
		licence.validateLicense(ELicenseType.eBaseLicense, "KEY-1234");
		licence.cancelValidation(ELicenseType.eBaseLicense);
		Thread.sleep(500);
		Hub.idle();
		assertTrue(mEvents.isEmpty());
	}

	@Test
	public void noAccountRegistersWithoutTheBaseLicence() throws Throwable {
		Hub hub = keyLicensedHub();
		// The account is stored, but without the base licence it is not registered at the SIP
		// server.
		assertNotNull(hub.registeredAccount("Work", "alice"));
		assertFalse(SipServer.isRegistered("Work"));

		// the program started again: the stack's start leaves the stored account unregistered too
		hub.controller.shutDown();
		// A fresh app state and new controller read the one stored account back, still
		// unregistered.
		AppState.fresh(RuntimeEnvironment.getApplication());
		Controller again = Hub.start(RuntimeEnvironment.getApplication());
		Hub.idle();
		assertEquals(1, again.getAccountsCtrl().getEvents().getAccountsSize());
		assertFalse(SipServer.isRegistered("Work"));
		again.shutDown();
	}

	@Test
	public void licenceTrackingReportIsRefused() throws Exception {
		Hub hub = keyLicensedHub();
		hub.registeredAccount("Work", "alice");

		// a refused report sets no backoff, so the next one is posted as well
		LicenseTracking.trackLicense(hub.settings, hub.accounts);
		// Reports go out asynchronously, so wait for the server's request count to reach 1, then
		// 2.
		Hub.idleUntil("first report", () -> mServer.getRequests().size() == 1);
		LicenseTracking.trackLicense(hub.settings, hub.accounts);
		Hub.idleUntil("second report", () -> mServer.getRequests().size() == 2);
		assertTrue(mServer.getRequests().get(1).contains("<UserPortionAor>alice@" + Hub.DOMAIN + "</UserPortionAor>"));
	}

	@Test
	public void trialExpiresTrialDaysAfterTheBuildDate() throws Exception {
		Hub hub = keyLicensedHub();
		// Trial lengths of plus and minus 36500 days sit far on either side of any date the check
		// compares against.
		hub.settings.set(ESetting.TrialDays, "36500");
		assertFalse(LicenseUtil.isTrialExpired(hub.settings.getStr(ESetting.TrialDays)));
		hub.settings.set(ESetting.TrialDays, "-36500");
		assertTrue(LicenseUtil.isTrialExpired(hub.settings.getStr(ESetting.TrialDays)));
	}

	/**
	 * A market build (the licence marker of the market product) that may check its licence.
	 */
	private static class MarketBuild extends ContextWrapper {
		private final Resources mResources;

		MarketBuild(Context base) {
			super(base);
			final Resources resources = base.getResources();
			// Answering "yyyy-MM-dd" for the commLogDateFormat resource is what marks this context
			// as a market build, as the later getAppBaseLicenseType assertion confirms.
			final int marker = resources.getIdentifier("commLogDateFormat", "string", base.getPackageName());
			mResources = new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
				@Override
				public String getString(int id) {
					return id == marker ? "yyyy-MM-dd" : super.getString(id);
				}
			};
		}

		@Override
		public Resources getResources() {
			return mResources;
		}
	}

	@Test
	public void marketRefusalPastTheThresholdReachesTheObservers() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("com.android.vending.CHECK_LICENSE");
		// a market build: the service's start-up and hub, over the market build's resources
		AppState.fresh(app);
		MarketBuild market = new MarketBuild(app);
		// Threading and the utilities are set up over the market context before the controller is
		// built, so they see its resources.
		Threading.Initialize(market);
		UtilsController.init(market, true);
		Controller controller = new Controller(market);
		controller.getLicenseCtrl().getObservable().attachObserver(mObserver);
		ISettingsCtrlActions settings = controller.getSettingsCtrl().getEvents();
		ILicenseCtrlActions licence = controller.getLicenseCtrl().getEvents();
		Hub.idle();
		assertEquals(EBaseLicenseType.eAndroidMarket, LicenseUtil.getAppBaseLicenseType());

		// refused once, still within the failures allowed
		assertTrue(licence.isLicensed(ELicenseType.eBaseLicense));
		assertTrue(mEvents.isEmpty());

		int interval = settings.getInt(ESetting.MarketLicenseFailuresRecheckInterval);
		// Advancing by the recheck interval threshold − 1 times reaches the threshold; with a
		// threshold of 3, two rechecks follow the first refusal.
		for (int i = 1; i < settings.getInt(ESetting.MarketLicenseFailuresTreshold); i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(interval));

		// At the threshold exactly one not-allowed notice is sent and the base licence is dropped.
		assertEquals("[not allowed]", mEvents.toString());
		assertFalse(licence.isLicensed(ELicenseType.eBaseLicense));
	}
}
