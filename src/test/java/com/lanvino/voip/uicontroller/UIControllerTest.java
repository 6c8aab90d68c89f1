/*
 * Builds the voice service under Robolectric and checks the UI controllers it creates. A call
 * placed through the phone controller reaches the call log, a setting changed after start switches
 * which call log is shown, an arriving SIP message raises an unread count and a notification, and
 * the widget's shared preferences follow the IM setting. setUp writes ImPresence through a Hub
 * first and shuts that controller down, so the service built afterwards starts with IM on.
 * tearDown clears the service's static instance and the held licences so each test starts anew.
 */
package com.lanvino.voip.uicontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.ContactsContract;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.im.db.ImDatabaseHelper;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.Licences;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.testsupport.Hub;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.commlog.ICommLogUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import contactsprovider.ContactsProvider;

import sipstack.SipServer;

/**
 * The UI controllers as the service builds them: a finished call reaches the call
 * log; an instant message that arrives is shown in the status bar; the widget shows the IM
 * button while IM is on.
 */
@RunWith(RobolectricTestRunner.class)
public class UIControllerTest {
	private Context mContext;
	private Controller mController;
	private UIController mUi;

	@Before
	public void setUp() throws Throwable {
		mContext = RuntimeEnvironment.getApplication();
		// IM is on when the program starts
		Hub setup = new Hub(mContext);
		// The setting is saved through a short-lived Hub controller, which is shut down before the
		// service builds its own controller.
		setup.settings.set(ESetting.ImPresence, true);
		setup.controller.shutDown();
		// An empty lib/libnativelib.so is created in the app's data directory before the service
		// starts; the parent folder is made first because createNewFile does not create it.
		File lib = new File(mContext.getFilesDir().getParentFile(), "lib/libnativelib.so");
		lib.getParentFile().mkdirs();
		lib.createNewFile();
		// Registers ContactsProvider under the Android contacts authority, so queries to that
		// authority reach it.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		Licences.hold(ELicenseType.eBaseLicense);
		// create() runs the service's onCreate, after which GetController and GetUIController
		// return the controllers used by every test.
		BriaVoipService service = Robolectric.buildService(BriaVoipService.class).create().get();
		mController = (Controller) service.GetController();
		mUi = (UIController) service.GetUIController();
		Hub.idle();
	}

	@After
	public void tearDown() {
		ReflectionHelpers.setStaticField(BriaVoipService.class, "smInstance", null);
		Licences.reset();
	}

	@Test
	public void aFinishedCallReachesTheCallLog() {
		Hub.registeredAccount(mController, "Work", "alice");
		IPhoneUIEvents phone = mUi.getPhoneUICBase().getUICtrlEvents();
		ICommLogUICtrlEvents log = mUi.getLogUICBase().getUICtrlEvents();
		// The call log size is recorded first, so the final check counts only the one call placed
		// here.
		int before = log.getListSize();

		assertTrue(phone.call("bob", "Work", "Bob"));
		Hub.idle();
		// The first entry in the call list is the call just placed; the server answers it by call
		// id before the phone hangs it up.
		CallData call = phone.getCallListCopy().get(0);
		SipServer.answer(call.getCallId());
		Hub.idle();
		phone.hangup(call.getCallId());
		Hub.idle();

		assertEquals(before + 1, log.getListSize());
	}

	@Test
	public void theCallLogFollowsTheEnterpriseCallLogSettingTurnedOnAfterStart() {
		ICommLogUICtrlEvents log = mUi.getLogUICBase().getUICtrlEvents();
		// a build with the BroadWorks feature bought with it
		mController.getSettingsCtrl().getEvents().set(ESetting.FeatureAutoBuyBW, true);

		mController.getSettingsCtrl().getEvents().set(ESetting.BroadWorksEnterpriseCallLog, true);
		Hub.idle();

		// With the enterprise call log setting on, the UI call log is expected to report the same
		// size as the enterprise call log controller.
		assertEquals(mController.getBroadWorksCommLogCtrl().getEvents().getListSize(), log.getListSize());
	}

	@Test
	public void anArrivedInstantMessageIsShownInTheStatusBar() throws InterruptedException {
		Hub.registeredAccount(mController, "Work", "alice");
		// the first start's load of the IM history ends before a message comes
		Hub.idleUntil("the IM history was not loaded",
				() -> "done".equals(ImDatabaseHelper.getInstance(mController).getMetaData("Migration")));
		SipServer.message("sip:bob@" + Hub.DOMAIN, "Work", "lunch?", "IM");
		Hub.idle();

		// Exactly one unread IM is counted; the notification is then found by its title, and its
		// big text must be the message body.
		assertEquals(1, mUi.getImUICBase().getUICtrlEvents().getNumberOfUnreadIMMessages());
		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification unread = null;
		// All notifications are searched by title, so no notification id is assumed; if several
		// match, the last one is kept.
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			if ("New instant message".equals(notification.extras.getString(Notification.EXTRA_TITLE)))
				unread = notification;
		}
		assertNotNull(unread);
		assertEquals("lunch?", unread.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
	}

	@Test
	public void theWidgetShowsTheImButtonWhileImIsOn() {
		// The defaults passed to getBoolean are the opposite of the expected values, so a missing
		// key also fails each check.
		SharedPreferences widget = mContext.getSharedPreferences("SmartphoneWidgetPrefs", Context.MODE_PRIVATE);
		Hub.idle();
		assertTrue(widget.getBoolean("serviceStarted", false));
		assertTrue(widget.getBoolean("isIMPSFeature", false));

		mController.getSettingsCtrl().getEvents().set(ESetting.ImPresence, false);
		Hub.idle();
		assertFalse(widget.getBoolean("isIMPSFeature", true));
	}
}
