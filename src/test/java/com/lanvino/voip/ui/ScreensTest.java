package com.lanvino.voip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;

import com.lanvino.testsupport.AppState;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.EnumSet;

import contactsprovider.ContactsProvider;

/**
 * The program from its start, as the launcher brings it up: the main screen with its tabs and,
 * the licence check staying in force, the licence screen under the licence agreement; then every
 * screen of the screen list this build's features offer opens in the details area.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/** Screens of features this build has off (Genband, BroadWorks) or that need a web page item. */
	private static final EnumSet<EScreen> OFF_IN_THIS_BUILD = EnumSet.of(EScreen.GBAllContacts, EScreen.eBWContactListScreen,
			EScreen.eGBFriendsContactListScreen, EScreen.eGBDirectoryContactListScreen, EScreen.eEditGBFriendScreen,
			EScreen.CustomWebViewScreen);

	private Application mApp;
	private MainActivity mMain;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		AppState.fresh(mApp);
		File lib = new File(mApp.getFilesDir().getParentFile(), "lib/libnativelib.so");
		lib.getParentFile().mkdirs();
		lib.createNewFile();
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);

		// the host's part: the launcher opens the splash screen, Android creates what it starts
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup();
		for (int round = 0; round < 20 && mMain == null; round++) {
			Intent service = shadowOf(mApp).getNextStartedService();
			if (service != null && BriaVoipService.class.getName().equals(service.getComponent().getClassName()))
				Robolectric.buildService(BriaVoipService.class, service).create().startCommand(0, round);
			Intent activity = shadowOf(mApp).getNextStartedActivity();
			if (activity != null && MainActivity.class.getName().equals(activity.getComponent().getClassName()))
				mMain = Robolectric.buildActivity(MainActivity.class, activity).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertNotNull("MainActivity never came up", mMain);
	}

	@After
	public void tearDown() {
		ReflectionHelpers.setStaticField(BriaVoipService.class, "smInstance", null);
		ReflectionHelpers.setStaticField(BriaVoipService.class, "mbStartForeGround", false);
	}

	private BaseScreen details() {
		return mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
	}

	@Test
	public void theStartShowsTheTabsAndTheLicenceScreenUnderTheAgreement() {
		assertNotNull(mMain.getScreenManager().getScreen(EScreenContainer.NavigationScreen));
		assertEquals(EScreen.LicenseMoreScreen, details().getScreen());
		Dialog eula = ShadowDialog.getLatestDialog();
		assertTrue(eula.isShowing());
		assertEquals("Licence agreement", shadowOf(eula).getTitle());
	}

	@Test
	public void everyScreenOfTheScreenListOpens() {
		for (EScreen screen : EScreen.values()) {
			if (screen.getScreenClass() == null || OFF_IN_THIS_BUILD.contains(screen)
					|| screen.getScreenClass() == com.lanvino.voip.ui.navigation.NavigationScreen.class)
				continue;
			mMain.getScreenManager().showScreen(EScreenContainer.DetailsScreen, screen);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			assertEquals(screen.name(), screen.getScreenClass(), details().getClass());
		}
		assertTrue(((Activity) mMain).getWindow().getDecorView().isShown());
	}
}
