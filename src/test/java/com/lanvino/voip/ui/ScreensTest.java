package com.lanvino.voip.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;

import com.lanvino.testsupport.Program;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.EnumSet;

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
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mMain = Program.start(mApp);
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
