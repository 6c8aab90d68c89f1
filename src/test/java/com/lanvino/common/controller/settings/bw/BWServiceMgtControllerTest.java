/*
 * Tests service management through the hub against a local Xsi server, with the Xsi URL, user name
 * and password in settings and a registered account in place. setUp attaches an observer that
 * records each data change as "changed" and each finished reload as "reloaded". It then reloads
 * all data and waits until "reloaded" can be removed, so each test starts with data loaded and an
 * empty event list. Tests change a service by cloning what the controller holds, editing the copy
 * and passing it to the setter, then compare the controller's values, the recorded events and what
 * the server stored.
 */
package com.lanvino.common.controller.settings.bw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.SimRingLocation;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;
import com.lanvino.testsupport.Hub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import xsi.XsiServer;

/**
 * BroadWorks service management through the hub, against the Xsi stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BWServiceMgtControllerTest {
	/**
	 * The server keys its user by name and host, while settings hold only the short user name.
	 */
	private static final String USER = "alice@127.0.0.1";

	private Hub mHub;
	private XsiServer mServer;
	private IBWServiceMgtCtrlActions mServices;
	private final List<String> mEvents = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		mServer = new XsiServer();
		mServer.addUser(USER, "xsi-secret");
		mHub = new Hub(RuntimeEnvironment.getApplication());
		mHub.settings.set(ESetting.BroadWorksXsiServer, mServer.url());
		mHub.settings.set(ESetting.BroadWorksXsiUsername, "alice");
		mHub.settings.set(ESetting.BroadWorksXsiPassword, "xsi-secret");
		mHub.registeredAccount("Work", "alice");
		mHub.controller.getBWServiceMgtCtrl().getObservable().attachObserver(new IBWServiceMgtCtrlObserver() {
			@Override
			public void onDataChanged() {
				mEvents.add("changed");
			}

			@Override
			public void onReloadDataFinished() {
				mEvents.add("reloaded");
			}

			@Override
			public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {
			}
		});
		mServices = mHub.controller.getBWServiceMgtCtrl().getEvents();
		mServices.reloadAllBroadWorksData();
		// remove answers true once the entry is there and also takes it out, which leaves mEvents
		// empty when a test begins.
		Hub.idleUntil("no reload", () -> mEvents.remove("reloaded"));
	}

	@After
	public void tearDown() throws Throwable {
		mHub.controller.shutDown();
		mServer.stop();
	}

	@Test
	public void servicesAreReadAndChangedOnTheServer() throws Exception {
		assertFalse(mServices.getCallForwardingAlways().isActive());
		// Default values loaded from the server: forwarding inactive and three rings for no-answer
		// forwarding.
		assertEquals(3, mServices.getCallForwardingNoAnswer().getNumberOfRings());

		// Each service is edited on a clone and then handed to its setter.
		CallForwardingAlways always = mServices.getCallForwardingAlways().clone();
		always.setActive(true);
		always.setForwardToPhoneNumber("5551234");
		mServices.setCallForwardingAlways(always);
		DoNotDisturb dnd = mServices.getDoNotDisturb().clone();
		dnd.setActive(true);
		mServices.setDoNotDisturb(dnd);
		RemoteOffice office = mServices.getRemoteOffice().clone();
		office.setActive(true);
		office.setRemoteOfficeNumber("5557777");
		mServices.setRemoteOffice(office);
		SimultaneousRingPersonal simRing = mServices.getSimultaneousRingPersonal().clone();
		SimRingLocation mobile = new SimRingLocation();
		mobile.setAddress("5550001");
		// The location is added before the service is activated.
		simRing.getSimRingLocations().addSimRingLocation(mobile);
		simRing.setActive(true);
		mServices.setSimultaneousRingPersonal(simRing);
		Hub.idle();
		// Four setters give four "changed" events, one for each.
		assertEquals(Collections.nCopies(4, "changed"), mEvents);
		assertEquals("5551234", mServer.service(USER, "CallForwardingAlways", "forwardToPhoneNumber"));
		assertEquals("true", mServer.service(USER, "DoNotDisturb", "active"));
		assertEquals("5557777", mServer.service(USER, "RemoteOffice", "remoteOfficeNumber"));
		// simRingNumbers lists the locations that the server holds.
		assertEquals(Arrays.asList("5550001"), mServer.simRingNumbers(USER));

		BroadWorksAnywhereLocation location = new BroadWorksAnywhereLocation();
		location.setPhoneNumber("5550002");
		location.setDescription("Home");
		location.setActive(true);
		mServices.createBWBroadWorksAnywhereLocation(location);
		// No idle comes before this read, so creating a location is expected to update the
		// controller's data when the call returns.
		assertEquals("Home", mServices.getBroadWorksAnywhere().getLocations().iterateLocation().next().getDescription());
		// Locations are deleted by phone number, and both the server and the controller must drop
		// it.
		mServices.deleteBWBroadWorksAnywhereLocation("5550002");
		assertTrue(mServer.anywhereNumbers(USER).isEmpty());
		assertFalse(mServices.getBroadWorksAnywhere().getLocations().iterateLocation().hasNext());

		mServices.callEnterpriseNumber("4000");
		// The server records each call as "user -> number".
		assertEquals(Arrays.asList(USER + " -> 4000"), mServer.calls());

		mServices.reloadAllBroadWorksData();
		// contains, not remove, is used here because the earlier "changed" entries stay in the
		// list.
		Hub.idleUntil("no reload", () -> mEvents.contains("reloaded"));
		assertTrue(mServices.getCallForwardingAlways().isActive());
		assertTrue(mServices.getSimultaneousRingPersonal().isActive());
		// The reload reads back from the server the values set above.
		assertEquals("5550001", mServices.getSimultaneousRingPersonal().getSimRingLocations().iterateSimRingLocation().next().getAddress());
	}

	@Test
	public void aChangeTheServerRefusesIsReportedAndNotKept() throws Exception {
		CallForwardingBusy busy = mServices.getCallForwardingBusy().clone();
		busy.setActive(true);
		try {
			// Busy forwarding is activated without a number, so the server refuses it and the
			// setter throws a BroadWorksException carrying the status line and the reason.
			mServices.setCallForwardingBusy(busy);
			fail("the server took forwarding without a number");
		} catch (BroadWorksException e) {
			assertEquals("400 Bad Request\nA phone number is required to activate CallForwardingBusy", e.getMessage());
		}
		Hub.idle();
		// The refused change is kept neither by the controller nor by the server, and no "changed"
		// event was recorded.
		assertFalse(mServices.getCallForwardingBusy().isActive());
		assertEquals("false", mServer.service(USER, "CallForwardingBusy", "active"));
		assertTrue(mEvents.isEmpty());
	}
}
