/*
 * Tests the enterprise directory controller. setUp puts three directory entries on an XsiServer,
 * gives a provisioning user a setting that points at that server plus a SIP account Work, then
 * builds a Hub with provisioning on and counts onContactListUpdated calls in mUpdates. Each test
 * logs in through provisioning with logInAndAwaitLoad, waits for the first load, and reads the
 * list by index through IBWContactCtrlEvents, with search, reload and log out applied on top.
 */
package com.lanvino.common.controller.contact.bw;

import static org.junit.Assert.assertEquals;

import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import provisioningserver.ProvisioningServer;
import xsi.XsiServer;

/**
 * The BroadWorks enterprise directory through the hub: a provisioning log in loads it from the Xsi
 * stand-in with the provisioning credentials.
 */
@RunWith(RobolectricTestRunner.class)
public class BWContactControllerTest {
	private Hub mHub;
	private ProvisioningServer mProvisioning;
	private XsiServer mXsi;
	private IBWContactCtrlEvents mDirectory;
	/**
	 * Incremented once per directory load; the waits compare it to exact counts, 1 after log in
	 * and 2 after a reload.
	 */
	private int mUpdates;

	@Before
	public void setUp() throws Exception {
		mXsi = new XsiServer();
		mXsi.addDirectoryEntry("bob@127.0.0.1", "Bob", "Smith", "4001");
		mXsi.addDirectoryEntry("carol@127.0.0.1", "Carol", "Adams", "4002");
		mXsi.addDirectoryEntry("dan@127.0.0.1", "Dan", "Smithers", "4003");
		mProvisioning = new ProvisioningServer();
		mProvisioning.addUser("alice", "prov-secret");
		mProvisioning.setSetting("alice", "BroadWorksXsiServer", mXsi.url());
		// The load succeeds only when the Xsi password given to logInAndAwaitLoad equals the
		// provisioning password, as the tests expect.
		mProvisioning.addAccount("alice", "Sip", "AccountName", "Work", "UserName", "alice", "Password", "secret", "Domain", Hub.DOMAIN);

		mHub = new Hub(RuntimeEnvironment.getApplication());
		mHub.settings.set(ESetting.FeatureProvisioning, true);
		IRealCtrlBase<IBWContactCtrlObserver, IBWContactCtrlEvents> ctrl = mHub.controller.getBWContactCtrl();
		ctrl.getObservable().attachObserver(new IBWContactCtrlObserver() {
			@Override
			public void onContactListUpdated() {
				mUpdates++;
			}

			@Override
			public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> source) {
			}
		});
		mDirectory = ctrl.getEvents();
	}

	@After
	public void tearDown() throws Throwable {
		mHub.controller.shutDown();
		mProvisioning.stop();
		mXsi.stop();
	}

	private void logInAndAwaitLoad(String xsiPassword) throws InterruptedException {
		// The Xsi user is added only here, so each test chooses whether the directory server
		// accepts the provisioning credentials.
		mXsi.addUser("alice@127.0.0.1", xsiPassword);
		IProvisioningCtrlActions provisioning = mHub.controller.getProvisioningCtrl().getEvents();
		provisioning.logIn("alice", "prov-secret", mProvisioning.getUrl(), true);
		// mUpdates reaches 1 even when the load fails, which lets the wrong-password test use this
		// helper.
		Hub.idleUntil("the directory did not load", () -> mUpdates == 1);
		assertEquals(EProvisioningLoginState.LoggedIn, provisioning.getLoginState());
	}

	private List<String> lastNames() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < mDirectory.getListSize(); i++)
			names.add(mDirectory.getContactItem(i).getLastName());
		return names;
	}

	@Test
	public void directoryLoadsOnLogInAndSearchNarrowsIt() throws Exception {
		logInAndAwaitLoad("prov-secret");

		// Entries come back sorted by last name, whatever order they were added in, so Bob is at
		// index 1.
		assertEquals(Arrays.asList("Adams", "Smith", "Smithers"), lastNames());
		BWContactDataObject bob = mDirectory.getContactItem(1);
		assertEquals("Bob", bob.getFirstName());
		assertEquals("4001", bob.getNumber());
		assertEquals("bob@127.0.0.1", bob.getUserID());

		// Extra spaces are dropped and each word has to match the entry: "smi" keeps Smith and
		// Smithers, and "d" then leaves only Dan Smithers.
		mDirectory.setSearchString(" smi  d ");
		assertEquals(Arrays.asList("Smithers"), lastNames());

		// a new load keeps the search on the new entries
		mXsi.addDirectoryEntry("erin@127.0.0.1", "Erin", "Goldsmith", "4004");
		mDirectory.reloadContactData();
		Hub.idleUntil("the directory did not reload", () -> mUpdates == 2);
		// Goldsmith matches "smi" in the middle of the name, and the search still applies after
		// the reload.
		assertEquals(Arrays.asList("Goldsmith", "Smithers"), lastNames());

		mDirectory.setSearchString("");
		// An empty search shows all four entries again.
		assertEquals(4, mDirectory.getListSize());
	}

	@Test
	public void logOutEmptiesASearchedDirectory() throws Exception {
		logInAndAwaitLoad("prov-secret");
		mDirectory.setSearchString("smi");
		assertEquals(2, mDirectory.getListSize());

		mHub.controller.getProvisioningCtrl().getEvents().logOut();
		// The list empties at once on log out, with no idle and with a search still set.
		assertEquals(0, mDirectory.getListSize());
	}

	@Test
	public void wrongPasswordIsReportedAndLoadsNothing() throws Exception {
		logInAndAwaitLoad("other-secret");

		// The toast text is matched exactly, including the status line from the server.
		assertEquals("Loading the call log from the BroadWorks server failed.\n401 Unauthorized", ShadowToast.getTextOfLatestToast());
		assertEquals(0, mDirectory.getListSize());
	}
}
