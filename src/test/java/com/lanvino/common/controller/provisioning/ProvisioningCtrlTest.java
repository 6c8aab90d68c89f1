/*
 * Drives provisioning log in and log out through the hub's provisioning controller against a local
 * provisioning server and a local Xsi server, and records every login-state change and error type
 * from one observer in a shared list. setUp gives both servers the same user and password, serves
 * the Xsi URL, the enterprise call log flag and one SIP account as provisioned data, and starts
 * the hub with the provisioning feature on before attaching the observer. Each test logs in, polls
 * the event list, and then checks what the login wrote into settings, accounts and the call log.
 * tearDown shuts the controller down before it stops either server.
 */
package com.lanvino.common.controller.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.testsupport.Hub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import provisioningserver.ProvisioningServer;
import xsi.XsiServer;

/**
 * Provisioning log in and log out through the hub, against the provisioning and Xsi stand-ins,
 * with provisioning turned on for the test's run (the shipped brand has it off).
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningCtrlTest {
	private Hub mHub;
	private ProvisioningServer mServer;
	private XsiServer mXsi;
	private IProvisioningCtrlActions mProvisioning;
	/**
	 * Holds EProvisioningLoginState values and ProvisioningError.EErrorType values together in
	 * arrival order, so a test can wait on any entry and then inspect the first one.
	 */
	private final List<Object> mEvents = new ArrayList<Object>();

	@Before
	public void setUp() throws Exception {
		mXsi = new XsiServer();
		// The Xsi password matches the provisioning password, so the call log can load with the
		// credentials that provisioning hands out.
		mXsi.addUser("alice@127.0.0.1", "prov-secret");
		// One received entry gives the call log exactly one item, which the first test waits for
		// as getListSize() == 1.
		mXsi.addCallLog("alice@127.0.0.1", "received", "4003", "Dave", new Date(3000000));
		mServer = new ProvisioningServer();
		mServer.addUser("alice", "prov-secret");
		mServer.setSetting("alice", "BroadWorksEnterpriseCallLog", "true");
		// The Xsi URL arrives as a provisioned setting, so only a successful login can copy it
		// into ESetting.BroadWorksXsiServer.
		mServer.setSetting("alice", "BroadWorksXsiServer", mXsi.url());
		// Key-value pairs follow the account type: account name Work, user name, password and the
		// hub's domain; the first test reads back the name and the user name.
		mServer.addAccount("alice", "Sip", "AccountName", "Work", "UserName", "alice", "Password", "secret", "Domain", Hub.DOMAIN);

		mHub = new Hub(RuntimeEnvironment.getApplication());
		// Set before any login, because provisioning must be on for logIn to do anything in this
		// run.
		mHub.settings.set(ESetting.FeatureProvisioning, true);
		mHub.controller.getProvisioningCtrl().getObservable().attachObserver(new IProvisioningCtrlObserver() {
			@Override
			public void onProvisioningError(ProvisioningError error) {
				mEvents.add(error.getType());
			}

			@Override
			public void onProvisioningLoginStateChanged(EProvisioningLoginState state) {
				mEvents.add(state);
			}

			@Override
			public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {
			}
		});
		mProvisioning = mHub.controller.getProvisioningCtrl().getEvents();
	}

	@After
	public void tearDown() throws Throwable {
		mHub.controller.shutDown();
		mServer.stop();
		mXsi.stop();
	}

	@Test
	public void logInAppliesTheUsersConfigurationAndLogOutClearsIt() throws Exception {
		mProvisioning.logIn("alice", "prov-secret", mServer.getUrl(), true);
		// Login completes asynchronously, so the state and settings are checked only after the
		// observer has seen LoggedIn.
		Hub.idleUntil("not logged in", () -> mEvents.contains(EProvisioningLoginState.LoggedIn));

		assertEquals(EProvisioningLoginState.LoggedIn, mProvisioning.getLoginState());
		assertEquals(mXsi.url(), mHub.settings.getStr(ESetting.BroadWorksXsiServer));
		assertEquals("alice", mHub.settings.getStr(ESetting.ProvisioningUsername));
		// setUp provisions a single account, so index 0 is the provisioned one.
		Account account = mHub.accounts.getAccounts().get(0);
		assertEquals("Work", account.getAccountName());
		assertEquals("alice", account.getUserName());
		// the BroadWorks call log, which observes provisioning, loads with the provisioning credentials
		ICommLogCtrlEvents callLog = mHub.controller.getBroadWorksCommLogCtrl().getEvents();
		Hub.idleUntil("the call log did not load", () -> callLog.getListSize() == 1);

		// No wait follows logOut, so accounts, the enterprise call log flag and the call log's
		// list are all expected to be cleared by the time the call returns.
		mProvisioning.logOut();
		assertEquals(EProvisioningLoginState.LoggedOut, mProvisioning.getLoginState());
		assertTrue(mHub.accounts.getAccounts().isEmpty());
		assertFalse(mHub.settings.getBool(ESetting.BroadWorksEnterpriseCallLog));
		assertEquals(0, callLog.getListSize());
	}

	@Test
	public void aWrongPasswordIsReportedAndAppliesNothing() throws Exception {
		mProvisioning.logIn("alice", "wrong", mServer.getUrl(), true);
		// Any first event ends the wait, and with a wrong password that event must be the error,
		// not a state change.
		Hub.idleUntil("no error", () -> !mEvents.isEmpty());

		assertEquals(ProvisioningError.EErrorType.eWrongCredentials, mEvents.get(0));
		assertEquals(EProvisioningLoginState.LoggedOut, mProvisioning.getLoginState());
		assertTrue(mHub.accounts.getAccounts().isEmpty());
		// An empty string here shows that the provisioned Xsi URL was never applied.
		assertEquals("", mHub.settings.getStr(ESetting.BroadWorksXsiServer));
	}
}
