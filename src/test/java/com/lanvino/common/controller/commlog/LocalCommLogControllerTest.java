/*
 * Tests the local call log controller through the hub. Records built by call() are handed to
 * createNewLog, then read back through the list, the filters, the detail object, missed-call
 * counting, deletes and contact links. startLog shuts down any running hub and starts a new one,
 * reattaching an observer that logs "updated", "missed <n>" and "refreshed". AppState.fresh runs
 * only in setUp, so a restart inside a test reads the records stored before it. Lists come newest
 * first.
 */
package com.lanvino.common.controller.commlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.commlog.ICommLog.ECallStatus;
import com.lanvino.common.controller.commlog.local.LocalCommLogController.ECallLogFilterType;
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
import java.util.Date;
import java.util.List;

/**
 * The local call log through the hub, with records handed in as the call log UI controller hands
 * on those of the phone controller.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalCommLogControllerTest {
	private Context mContext;
	private Controller mController;
	private ICommLogCtrlEvents mLog;
	private final List<String> mEvents = new ArrayList<String>();

	@Before
	public void setUp() throws Throwable {
		mContext = RuntimeEnvironment.getApplication();
		AppState.fresh(mContext);
		mLog = startLog();
	}

	@After
	public void tearDown() throws Throwable {
		mController.shutDown();
	}

	/** Starts the hub (again), as a new start of the application does. */
	private ICommLogCtrlEvents startLog() throws Throwable {
		// Shuts the previous hub down before starting another on the same context.
		if (mController != null)
			mController.shutDown();
		mController = Hub.start(mContext);
		IRealCtrlBase<ICommLogCtrlObserver, ICommLogCtrlEvents> ctrl = mController.getLocalCommLogCtrl();
		// Cleared before attaching, so only the new hub's events are compared.
		mEvents.clear();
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
				mEvents.add("refreshed");
			}

			@Override
			public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> base) {
			}
		});
		return ctrl.getEvents();
	}

	private static CommLog call(ECallStatus status, String number, String name, long time) {
		CommLog log = new CommLog();
		log.setCallStatus(status);
		// Direction is 0 for outgoing calls and 1 for missed and incoming calls.
		log.setDirection(status == ECallStatus.CALL_STATUS_OUT ? 0 : 1);
		log.setRemoteExtension(number);
		log.setRemoteDomain("sip.example.org");
		log.setRemoteName(name);
		log.setDisplayName(name);
		log.setAccountNickname("Work");
		log.setAccountUsername("alice");
		log.setAccountDomain("example.org");
		// -1 means no linked contact; the contact test expects this value on records that were not
		// linked.
		log.setContactID(-1);
		// Missed calls last 0 s and all other calls 42 s.
		log.setCallDuration(status == ECallStatus.CALL_STATUS_MISSED ? 0 : 42);
		log.setTime(new Date(time));
		return log;
	}

	/** The three kinds of call, oldest first: an outgoing, a missed and an incoming one. */
	private void logThreeCalls() {
		mLog.createNewLog(call(ECallStatus.CALL_STATUS_OUT, "4001", "Bob", 1000));
		mLog.createNewLog(call(ECallStatus.CALL_STATUS_MISSED, "4002", "Carol", 2000));
		mLog.createNewLog(call(ECallStatus.CALL_STATUS_IN, "4003", "Dave", 3000));
	}

	private List<String> numbers() {
		List<String> numbers = new ArrayList<String>();
		for (int i = 0; i < mLog.getListSize(); i++)
			numbers.add(mLog.getCommLogItem(i).getNumber());
		return numbers;
	}

	@Test
	public void finishedMissedAndIncomingCallsEachLeaveAStoredRecord() throws Throwable {
		logThreeCalls();
		// a call without a remote number is not logged
		mLog.createNewLog(call(ECallStatus.CALL_STATUS_IN, "", "Nobody", 4000));

		// Each stored call sends "updated"; the missed call then also sends "missed 1". The record
		// with no number sends nothing.
		assertEquals(Arrays.asList("updated", "updated", "missed 1", "updated"), mEvents);
		assertEquals(Arrays.asList("4003", "4002", "4001"), numbers());
		// Index 1 in newest-first order is the missed call, with status 2.
		assertEquals(2, mLog.getCommLogItem(1).getCallStatus());

		// the records outlive the controller: a new start reads them from the table
		mLog = startLog();
		assertEquals(Arrays.asList("4003", "4002", "4001"), numbers());
		// The missed count also survives the restart.
		assertEquals(1, mLog.getMissedCallCount());
	}

	@Test
	public void eachFilterListsItsCalls() {
		logThreeCalls();
		mEvents.clear();

		mLog.setCallLogFilterType(ECallLogFilterType.eIn);
		assertEquals(Arrays.asList("4003"), numbers());
		mLog.setCallLogFilterType(ECallLogFilterType.eOut);
		assertEquals(Arrays.asList("4001"), numbers());
		mLog.setCallLogFilterType(ECallLogFilterType.eMissed);
		assertEquals(Arrays.asList("4002"), numbers());
		// A filter change sends only "refreshed", never "updated".
		assertEquals(Arrays.asList("refreshed", "refreshed", "refreshed"), mEvents);

		// a new call shows at once in the filter it belongs to
		mLog.createNewLog(call(ECallStatus.CALL_STATUS_MISSED, "4004", "Erin", 5000));
		// The filter is still eMissed, and the new missed call appears first without choosing the
		// filter again.
		assertEquals(Arrays.asList("4004", "4002"), numbers());
		mLog.setCallLogFilterType(ECallLogFilterType.eAll);
		assertEquals(4, mLog.getListSize());
	}

	@Test
	public void oneRecordShowsItsDetails() {
		CommLog log = call(ECallStatus.CALL_STATUS_OUT, "4001", "Bob", 1000);
		log.setForwardTo("4999");
		log.setRecordingFile("rec1.wav");
		mLog.createNewLog(log);

		CommLogDataObject item = mLog.getCommLogItem(0);
		mLog.setCommLogDataObject(item);
		CommLogDataObject details = mLog.getCommLogDataObject();
		assertEquals("Bob", details.getName());
		assertEquals("Bob", details.getRemoteName());
		assertEquals("Work", details.getAccount());
		assertEquals("alice", details.getAccountUsername());
		assertEquals(1000, details.getTime());
		assertEquals(42, details.getDuration());
		// An outgoing record reports action 0 and call status 1.
		assertEquals(0, details.getAction());
		assertEquals(1, details.getCallStatus());
		assertEquals("4999", details.getForwardedTo());
		assertEquals("rec1.wav", details.getRecordingFile());
		// Joins the remote extension and the remote domain with "@".
		assertEquals("4001@sip.example.org", mLog.getNumberWithDomain(details));
		assertEquals("4001", mLog.getNumberWithoutDomain(details));
	}

	@Test
	public void deletesOneRecordAndThenAll() throws Throwable {
		logThreeCalls();
		// Index 1 is the missed call "4002".
		int missedId = mLog.getCommLogItem(1).getId();
		mEvents.clear();

		mLog.deleteLog(missedId, "4002", -1);
		assertEquals(Arrays.asList("4003", "4001"), numbers());
		// Deleting the only missed record also brings the missed count back to 0.
		assertEquals(Arrays.asList("updated", "missed 0"), mEvents);

		mLog.deleteAllLog();
		assertEquals(0, mLog.getListSize());
		// A restarted hub also reads no records, so the delete reached storage.
		assertEquals(0, startLog().getListSize());
	}

	@Test
	public void missedCallsAreCountedUntilMarkedRead() {
		logThreeCalls();
		mLog.createNewLog(call(ECallStatus.CALL_STATUS_MISSED, "4004", "Erin", 5000));
		assertEquals(2, mLog.getMissedCallCount());
		assertEquals("Erin", mLog.getLastMissedCall().getName());
		mEvents.clear();

		// Returns how many missed calls were marked, here 2.
		assertEquals(2, mLog.markAllRead());
		assertEquals(0, mLog.getMissedCallCount());
		assertEquals(Arrays.asList("updated", "missed 0"), mEvents);
		// read missed calls stay in the log
		mLog.setCallLogFilterType(ECallLogFilterType.eMissed);
		// Both read missed calls are still listed under the missed filter.
		assertEquals(2, mLog.getListSize());

		mLog.createNewLog(call(ECallStatus.CALL_STATUS_MISSED, "4005", "Frank", 6000));
		assertEquals(1, mLog.getMissedCallCount());
		// Clears both the count and the last missed call.
		mLog.deleteMissedCallsLog();
		assertEquals(0, mLog.getMissedCallCount());
		assertNull(mLog.getLastMissedCall());
	}

	@Test
	public void contactLinkIsWrittenToTheRecordsOfThatNumberAndName() {
		logThreeCalls();
		// A fourth record with the same number and another name, at index 0 since it is newest;
		// the first "4001" record is now at index 3.
		mLog.createNewLog(call(ECallStatus.CALL_STATUS_IN, "4001", "Someone else", 4000));

		// Only the record matching both name and number is linked, so 1 is returned and the other
		// "4001" record keeps -1.
		assertEquals(1, mLog.updateContactIdByPhoneNumberAndName("Bob", "4001", 17));
		assertEquals(17, mLog.getCommLogItem(3).getContactId());
		assertEquals(-1, mLog.getCommLogItem(0).getContactId());

		// Renames by contact id, which only the record linked above carries.
		assertEquals(1, mLog.updateContactNameById("Robert", 17));
		assertEquals("Robert", mLog.getCommLogItem(3).getName());
	}
}
