/*
 * Tests the enterprise call-log controller against an XsiServer holding three entries for one
 * user, at times 1000000, 2000000 and 3000000 ms. setUp points the server URL and username
 * settings at it and creates a SIP account whose user and domain form that user id. load sets the
 * server password and reloads; awaitListUpdate runs the main looper until the observer has logged
 * "updated". Loads and deletes finish off the main thread and reach the shown list only once that
 * update is delivered, so every check of the list follows an awaitListUpdate.
 */
package com.lanvino.common.controller.commlog;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.commlog.ICommLog.ECallStatus;
import com.lanvino.common.controller.commlog.local.LocalCommLogController.ECallLogFilterType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import xsi.XsiServer;

/**
 * The BroadWorks enterprise call log through the hub, against the Xsi stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadWorksCommLogControllerTest {
	/**
	 * The account user name, then "@", then the account domain set in setUp.
	 */
	private static final String USER = "alice@127.0.0.1";

	private Controller mController;
	private ICommLogCtrlEvents mLog;
	private XsiServer mServer;
	private final List<String> mEvents = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AppState.fresh(context);
		mServer = new XsiServer();
		mServer.addUser(USER, "xsi-secret");
		mServer.addCallLog(USER, "placed", "4001", "Bob", new Date(1000000));
		mServer.addCallLog(USER, "missed", "4002", "Carol", new Date(2000000));
		mServer.addCallLog(USER, "received", "4003", "Dave", new Date(3000000));

		mController = Hub.start(context);
		ISettingsCtrlActions settings = mController.getSettingsCtrl().getEvents();
		settings.set(ESetting.BroadWorksXsiServer, mServer.url());
		settings.set(ESetting.BroadWorksXsiUsername, "alice");
		// The account is built from the SIP generic template before its fields are set.
		Account account = new Account(settings.getGenericTemplate(EAccountType.Sip));
		account.setAccountName("Work");
		account.setUserName("alice");
		account.setPassword("secret");
		account.setDomain("127.0.0.1");
		((IAccountsCtrlActions) mController.getAccountsCtrl().getEvents()).createAccount(account);

		IRealCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> ctrl = mController.getBroadWorksCommLogCtrl();
		ctrl.getObservable().attachObserver(new ICommLogCtrlObserver() {
			@Override
			public void onLogListUpdated() {
				mEvents.add("updated");
			}

			@Override
			public void onMissedCallListUpdated(int missedCallCount) {
				mEvents.add("missed " + missedCallCount);
			}

			@Override
			public void onCallLogCursorRefreshed() {
			}

			@Override
			public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> base) {
			}
		});
		mLog = ctrl.getEvents();
	}

	@After
	public void tearDown() throws Throwable {
		mController.shutDown();
		mServer.stop();
	}

	/** Runs the main looper until the controller has told its observers that the list changed. */
	private void awaitListUpdate() throws InterruptedException {
		Hub.idleUntil("no list update", () -> mEvents.contains("updated"));
		// Removes one "updated" entry, so the next wait needs a new update.
		mEvents.remove("updated");
	}

	private void load(String xsiPassword) throws InterruptedException {
		mController.getSettingsCtrl().getEvents().set(ESetting.BroadWorksXsiPassword, xsiPassword);
		mLog.reloadCommLogData();
		awaitListUpdate();
	}

	private List<String> numbers() {
		List<String> numbers = new ArrayList<String>();
		for (int i = 0; i < mLog.getListSize(); i++)
			numbers.add(mLog.getNumberWithoutDomain(mLog.getCommLogItem(i)));
		return numbers;
	}

	@Test
	public void callLogsLoadFromTheServerAndFilter() throws Exception {
		load("xsi-secret");

		// Newest first: the entry at 3000000 comes before those at 2000000 and 1000000.
		assertEquals(Arrays.asList("4003", "4002", "4001"), numbers());
		CommLogDataObject missed = mLog.getCommLogItem(1);
		assertEquals("4002@127.0.0.1", missed.getNumber());
		assertEquals("Carol", missed.getName());
		assertEquals(2000000, missed.getTime());
		// A missed entry reports call status 2, as in the local log.
		assertEquals(2, missed.getCallStatus());

		mLog.setCallLogFilterType(ECallLogFilterType.eIn);
		assertEquals(Arrays.asList("4003"), numbers());
		mLog.setCallLogFilterType(ECallLogFilterType.eOut);
		assertEquals(Arrays.asList("4001"), numbers());
		mLog.setCallLogFilterType(ECallLogFilterType.eMissed);
		assertEquals(Arrays.asList("4002"), numbers());

		// a missed call: the server logs it, the phone hands on its record, the filtered list follows
		mServer.addCallLog(USER, "missed", "4004", "Erin", new Date(4000000));
		CommLog call = new CommLog();
		call.setCallStatus(ECallStatus.CALL_STATUS_MISSED);
		call.setRemoteExtension("4004");
		call.setDisplayName("Erin");
		mLog.createNewLog(call);
		assertEquals(1, mLog.getMissedCallCount());
		awaitListUpdate();
		assertEquals(Arrays.asList("4004", "4002"), numbers());

		mLog.markAllRead();
		assertEquals(0, mLog.getMissedCallCount());
	}

	@Test
	public void oneEntryAndThenAllAreDeletedOnTheServer() throws Exception {
		load("xsi-secret");
		CommLogDataObject missed = mLog.getCommLogItem(1);

		mLog.deleteLog(missed.getId(), missed.getNumber(), missed.getContactId());
		// deleted on the server; until the main thread is told, the shown list keeps its entries
		while (mServer.count(USER, "missed") > 0)
			Thread.sleep(10);
		Thread.sleep(200);
		assertEquals(Arrays.asList("4003", "4002", "4001"), numbers());
		awaitListUpdate();
		assertEquals(Arrays.asList("4003", "4001"), numbers());
		// Only the missed entry is gone from the server.
		assertEquals(0, mServer.count(USER, "missed"));
		assertEquals(1, mServer.count(USER, "placed"));
		assertEquals(1, mServer.count(USER, "received"));

		mLog.deleteAllLog();
		awaitListUpdate();
		assertEquals(0, mLog.getListSize());
		// Deleting all also empties the server's placed and received entries.
		assertEquals(0, mServer.count(USER, "placed") + mServer.count(USER, "received"));
	}

	@Test
	public void wrongPasswordIsReportedAndLoadsNothing() throws Exception {
		load("wrong");

		// The failure toast ends with the server's status line, and nothing is loaded.
		assertEquals("Loading the call log from the BroadWorks server failed.\n401 Unauthorized", ShadowToast.getTextOfLatestToast());
		assertEquals(0, mLog.getListSize());
	}
}
