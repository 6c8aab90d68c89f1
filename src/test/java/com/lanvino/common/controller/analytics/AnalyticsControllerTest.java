/*
 * A Robolectric test that enables the analytics feature and checks what the analytics database
 * stores for event counters, for an account that fails to register, and for an answered outgoing
 * call. The Hub helper supplies the controller, settings and accounts, and Hub.idle() drains
 * queued work after each step. Rows are then read back through AnalyticsDatabaseHelper.
 */
package com.lanvino.common.controller.analytics;

import static org.junit.Assert.assertEquals;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants.EAnalyticsEvents;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDO;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDatabaseHelper;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.testsupport.Hub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import sipstack.SipServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsControllerTest {
	/**
	 * Created for each test instance; tearDown shuts down its controller.
	 */
	private final Hub mHub = new Hub(RuntimeEnvironment.getApplication());

	@After
	public void tearDown() throws Throwable {
		mHub.controller.shutDown();
	}

	@Test
	public void countersAccountsAndCallsAreRecorded() {
		mHub.settings.set(ESetting.FeatureAnalytics, true);
		IAnalyticsCtrlActions analytics = mHub.controller.getAnalyticsCtrl().getEvents();
		AnalyticsDatabaseHelper db = AnalyticsDatabaseHelper.getInstance(mHub.controller);

		// The enum overload and the AnalyticsData overload increment the same counter, which is
		// stored as the string "2".
		analytics.collectAnalyticsData(EAnalyticsEvents.EAnalyticsEvent_ComposeSMS);
		analytics.collectAnalyticsData(new AnalyticsData(EAnalyticsEvents.EAnalyticsEvent_ComposeSMS));
		assertEquals("2", db.getMiscDataValue("EAnalyticsEvent_ComposeSMS"));

		Account unknown = new Account(mHub.settings.getGenericTemplate(EAccountType.Sip));
		unknown.setAccountName("Home");
		unknown.setUserName("carol");
		unknown.setPassword("x");
		unknown.setDomain(Hub.DOMAIN);
		// carol is not expected to be a SipServer user here, so registration fails once and the
		// row keyed "acc_" plus the account id records failedRegistrations 1.
		mHub.accounts.createAccount(unknown);
		Hub.idle();
		AnalyticsDO home = db.getAccountDO("acc_" + mHub.accounts.getAccount("Home").getId());
		assertEquals("carol 1", home.getValue("userName") + " " + home.getValue("failedRegistrations"));

		mHub.registeredAccount("Work", "alice");
		IPhoneCtrlEvents phone = mHub.controller.getPhoneCtrl().getEvents();
		// The server answers and then the phone hangs up, with idle() after each step, so one call
		// row exists for alice.
		phone.call("bob", "Work");
		Hub.idle();
		CallData call = phone.getCallListCopy().get(0);
		SipServer.answer(call.getCallId());
		Hub.idle();
		phone.hangup(call.getCallId());
		Hub.idle();

		ArrayList<AnalyticsDO> calls = db.getCallsBasic4User("alice", null);
		assertEquals(1, calls.size());
		AnalyticsDO recorded = db.getCallDO(calls.get(0).getValue("id"));
		assertEquals(String.valueOf(mHub.accounts.getAccount("Work").getId()), recorded.getValue("accountId"));
		// An outgoing call that was answered is stored with incoming false, callSuccessful true
		// and codec G711u.
		assertEquals("false true G711u", recorded.getValue("incoming") + " " + recorded.getValue("callSuccessful") + " " + recorded.getValue("audioInCodec"));
	}
}
