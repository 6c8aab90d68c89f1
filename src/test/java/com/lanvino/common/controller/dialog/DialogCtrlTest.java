/*
 * Checks how the dialog controller's actions treat dialogs shown under a key and dialogs shown
 * without one: a later dialog under the same key replaces the earlier one, and a controller
 * shutdown dismisses only keyed dialogs. setUp builds a fresh app state and a hub-started
 * controller for each test, and tearDown shuts that controller down.
 */
package com.lanvino.common.controller.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.lanvino.common.controller.Controller;
import com.lanvino.testsupport.AppState;
import com.lanvino.testsupport.Hub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DialogCtrlTest {
	private Controller mController;
	private IDialogCtrlActions mDialogs;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		AppState.fresh(context);
		mController = Hub.start(context);
		mDialogs = mController.getDialogCtrl().getEvents();
	}

	@After
	public void tearDown() throws Throwable {
		mController.shutDown();
	}

	private static Dialog newDialog() {
		// Each dialog gets its own Activity, taken through setup() to the resumed state, so the
		// first test shows two dialogs from different activities under one key.
		return new Dialog(Robolectric.buildActivity(Activity.class).setup().get());
	}

	@Test
	public void dialogOfAKeyReplacesTheOneAnEarlierActivityShowed() {
		Dialog first = newDialog();
		mDialogs.show(first, "buddy_selector");
		Dialog second = newDialog();
		mDialogs.show(second, "buddy_selector");

		// The first dialog is no longer showing because its key already had a dialog when the
		// second one came.
		assertFalse(first.isShowing());
		assertTrue(second.isShowing());
	}

	@Test
	public void shutDownDismissesTheKeptDialogsOnly() throws Throwable {
		Dialog kept = newDialog();
		mDialogs.show(kept, "buddy_selector");
		Dialog unkeyed = newDialog();
		mDialogs.show(unkeyed);

		mController.shutDown();

		assertFalse(kept.isShowing());
		// The dialog shown without a key stays up after shutDown.
		assertTrue(unkeyed.isShowing());
	}
}
