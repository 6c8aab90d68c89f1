package com.lanvino.voip.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.ContactsContract;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.testsupport.AppState;
import com.lanvino.testsupport.Hub;
import com.lanvino.voip.controller.service.BriaVoipService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import contactsprovider.ContactsProvider;
import logserver.LogServer;

/**
 * The settings screen's send log uploads the log and shows its reference.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	private BriaVoipService mService;

	/** The service up and bound as the screens bind it. */
	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppState.fresh(app);
		File lib = new File(app.getFilesDir().getParentFile(), "lib/libnativelib.so");
		lib.getParentFile().mkdirs();
		lib.createNewFile();
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		mService = Robolectric.buildService(BriaVoipService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BriaVoipService.class), mService.onBind(null));
	}

	@After
	public void tearDown() {
		ReflectionHelpers.setStaticField(BriaVoipService.class, "smInstance", null);
		ReflectionHelpers.setStaticField(BriaVoipService.class, "mbStartForeGround", false);
	}

	@Test
	public void sendLogFromTheSettingsUploadsTheLogAndShowsItsReference() throws Exception {
		LogServer logServer = new LogServer();
		try {
			mService.GetController().getSettingsCtrl().getEvents().set(ESetting.SendLogServerUrl, logServer.url());
			Log.d("Test", "a line for the log");
			ActivityController<PreferencesAct> screen = Robolectric.buildActivity(PreferencesAct.class, new Intent()).setup();
			Hub.idle();

			screen.get().onPreferenceClick(screen.get().findPreference("SendLog"));
			Hub.idleUntil("no result shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("The log was sent."));

			assertEquals(1, logServer.files().size());
		} finally {
			logServer.stop();
		}
	}
}
