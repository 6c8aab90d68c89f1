package com.lanvino.voip.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanvino.testsupport.Program;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.navigation.ENavigation;
import com.solmetro.gd.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The jobs of the "more" tab, from the program's start, the licence agreement accepted, as a
 * user goes through its screens.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {
	private Application mApp;
	private MainActivity mMain;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mMain = Program.start(mApp);
		button(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
	}

	@After
	public void tearDown() {
		ReflectionHelpers.setStaticField(BriaVoipService.class, "smInstance", null);
		ReflectionHelpers.setStaticField(BriaVoipService.class, "mbStartForeGround", false);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static void button(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	private BaseScreen details() {
		return mMain.getScreenManager().getScreen(EScreenContainer.DetailsScreen);
	}

	private void tab(ENavigation tab) {
		ViewGroup tabs = (ViewGroup) mMain.findViewById(R.id.navigation_control);
		tabs.getChildAt(tab.ordinal()).findViewById(R.id.ibTabButton).performClick();
		idle();
	}

	private ListView moreList() {
		tab(ENavigation.Phone);
		tab(ENavigation.More);
		for (int i = 0; i < 3 && details().getScreen() != EScreen.MainMoreScreen; i++) {
			mMain.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			idle();
		}
		assertEquals(EScreen.MainMoreScreen, details().getScreen());
		return (ListView) mMain.findViewById(R.id.lvMore);
	}

	private void entry(int position) {
		ListView list = moreList();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	@Test
	public void theMoreTabOpensEachOfItsEntries() {
		entry(0);
		assertEquals(EScreen.AccountsMoreScreen2, details().getScreen());
		entry(1);
		assertEquals(PreferencesAct.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
		entry(2);
		assertEquals(EScreen.LicenseMoreScreen, details().getScreen());
		assertEquals(3, moreList().getAdapter().getCount());
	}
}
