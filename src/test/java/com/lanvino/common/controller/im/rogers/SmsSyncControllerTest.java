package com.lanvino.common.controller.im.rogers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.controller.im.rogers.SmsSyncController.ESmsMessageDirection;
import com.lanvino.common.controller.im.rogers.SmsSyncController.ESmsSyncFailureReason;
import com.lanvino.common.controller.im.rogers.xml.SmsMessagesParsedResult;
import com.lanvino.common.controller.im.rogers.xml.SmsThreadsParsedResult;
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
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import smsstore.SmsStoreServer;

@RunWith(RobolectricTestRunner.class)
public class SmsSyncControllerTest {
	private Hub mHub;
	private SmsStoreServer mStore;
	private ISmsSyncCtrlActions mSmsSync;
	private final List<Object> mEvents = new ArrayList<Object>();

	@Before
	public void setUp() throws Exception {
		mStore = new SmsStoreServer();
		mStore.addSubscriber("alice", "secret");
		mHub = new Hub(RuntimeEnvironment.getApplication());
		mHub.settings.set(ESetting.SmsSyncUrl, mStore.getUrl());
		mHub.settings.set(ESetting.ProvisioningUsername, "alice");
		mHub.settings.set(ESetting.ProvisioningPassword, "secret");
		mSmsSync = mHub.controller.getSmsSyncCtrl().getEvents();
		mHub.controller.getSmsSyncCtrl().getObservable().attachObserver(new ISmsSyncCtrlObserver() {
			@Override
			public void onSmsThreadsRetrieved(SmsThreadsParsedResult aResponse) {
				mEvents.add(aResponse);
			}

			@Override
			public void onSmsMessagesOlderOrEqualRetrieved(SmsMessagesParsedResult aResponse, String aThreadId) {
				mEvents.add(aResponse);
			}

			@Override
			public void onFailedToRetrieveSmsMessagesOlderOrEqual(String aThreadId) {
				mEvents.add("no older messages in " + aThreadId);
			}

			@Override
			public void onSmsSyncFailed(ESmsSyncFailureReason reason) {
				mEvents.add(reason);
			}

			@Override
			public void onSmsSyncSucceeded() {
				mEvents.add("succeeded");
			}

			@Override
			public void onSmsSyncPaused() {
				mEvents.add("paused");
			}

			@Override
			public void onSmsSyncResumed() {
				mEvents.add("resumed");
			}

			@Override
			public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {
			}
		});
	}

	@After
	public void tearDown() throws Throwable {
		mHub.controller.shutDown();
		mStore.stop();
	}

	private Object awaitEvent(final int count) throws InterruptedException {
		Hub.idleUntil("no answer from the SMS store", () -> mEvents.size() >= count);
		return mEvents.get(count - 1);
	}

	@Test
	public void syncFetchesTheThreadsWithTheirMessagesAndOlderPages() throws Exception {
		mStore.addMessage("alice", "5551111", true, "hi <there>", new Date(1000000000000L));
		String hello = mStore.addMessage("alice", "5551111", false, "hello", new Date(1000000060000L));
		mStore.addMessage("alice", "5552222", true, "later", new Date(1000000120000L));
		Date before = new Date();

		mSmsSync.startSmsSync();
		SmsThreadsParsedResult threads = (SmsThreadsParsedResult) awaitEvent(1);

		assertEquals(2, threads.apiVersion);
		assertEquals(2, threads.getThreads().size());
		SmsThread latest = threads.getThreads().get(0);
		SmsThread first = threads.getThreads().get(1);
		assertEquals("5552222", latest.otherPartysNumber());
		assertEquals("5551111", first.otherPartysNumber());
		assertEquals(mStore.threadId("alice", "5551111"), first.threadId);
		SmsMessage received = first.messages.get(0);
		assertEquals("hi <there>", received.body);
		assertEquals(ESmsMessageDirection.eSMSMessageDirectionReceived, received.direction);
		assertEquals(new Date(1000000000000L), received.date);
		assertEquals(hello, first.messages.get(1).messageId);
		assertEquals(ESmsMessageDirection.eSMSMessageDirectionSent, first.messages.get(1).direction);
		assertFalse(mSmsSync.getSmsSyncRequestDate().before(before));

		mSmsSync.getSmsMessagesOlderOrEqual(first.threadId, hello);
		SmsMessagesParsedResult older = (SmsMessagesParsedResult) awaitEvent(2);
		assertEquals(2, older.getMessages().size());
		older.removeLastMessage();
		assertEquals("hi <there>", older.getMessages().get(0).body);

		mSmsSync.getSmsMessagesOlderOrEqual(first.threadId, "VAS-SMS-unknown");
		assertEquals("no older messages in " + first.threadId, awaitEvent(3));
	}

	@Test
	public void failedSyncReportsItsReasonAndDoesNotBlockTheNext() throws Exception {
		mStore.addMessage("alice", "5551111", true, "hi", new Date());
		mHub.settings.set(ESetting.ProvisioningPassword, "wrong");

		mSmsSync.startSmsSync();
		assertEquals(ESmsSyncFailureReason.eNotAuthorized, awaitEvent(1));

		mHub.settings.set(ESetting.ProvisioningPassword, "secret");
		mSmsSync.pauseSmsSync();
		mSmsSync.startSmsSync();
		assertTrue(awaitEvent(4) instanceof SmsThreadsParsedResult);
		assertEquals(Arrays.asList("paused", "resumed"), mEvents.subList(1, 3));
	}
}
