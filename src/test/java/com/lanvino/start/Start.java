package com.lanvino.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;

import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.SplashScreenActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreenContainer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import contactsprovider.ContactsProvider;

/**
 * The start command's launcher (see README "Start"). It does the host's part and no more:
 * Robolectric is the Android host, the installed native library file is laid where the installer
 * puts it, the contacts provider stand-in is registered, SplashScreenActivity is launched as the
 * home screen would, and the services and activities the program starts are created as Android
 * would. Then it writes a screenshot of the screen in front and prints its name.
 */
public final class Start {

	public static void main(String[] args) {
		// Robolectric loads the host in its own class loader: the path goes over as a property.
		System.setProperty("start.screenshot", args.length > 0 ? args[0] : "target/start-screen.png");
		Result result = new JUnitCore().run(Host.class);
		for (org.junit.runner.notification.Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Host {
		@Test
		public void run() throws Exception {
			Application app = RuntimeEnvironment.getApplication();
			File lib = new File(app.getFilesDir().getParentFile(), "lib/libnativelib.so");
			lib.getParentFile().mkdirs();
			lib.createNewFile();
			Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);

			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			Activity front = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
			for (int round = 0; round < 50; round++) {
				Intent service = shadowOf(app).getNextStartedService();
				if (service != null && BriaVoipService.class.getName().equals(service.getComponent().getClassName()))
					Robolectric.buildService(BriaVoipService.class, service).create().startCommand(0, round);
				Intent activity = shadowOf(app).getNextStartedActivity();
				if (activity != null && MainActivity.class.getName().equals(activity.getComponent().getClassName()))
					front = Robolectric.buildActivity(MainActivity.class, activity).setup().get();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}

			// The screen, and a dialog showing over it drawn in its middle.
			View view = front.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			view.draw(canvas);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				View dialogView = dialog.getWindow().getDecorView();
				canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f, (bitmap.getHeight() - dialogView.getHeight()) / 2f);
				dialogView.draw(canvas);
			}
			File screenshot = new File(System.getProperty("start.screenshot")).getAbsoluteFile();
			screenshot.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(screenshot)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("activity: " + front.getClass().getSimpleName());
			if (front instanceof MainActivity && ((MainActivity) front).getScreenManager() != null) {
				BaseScreen screen = ((MainActivity) front).getScreenManager().getScreen(EScreenContainer.DetailsScreen);
				System.out.println("screen: " + (screen == null ? "none" : screen.getScreen()));
			}
			if (dialog != null && dialog.isShowing())
				System.out.println("dialog: " + shadowOf(dialog).getTitle());
			System.out.println("screenshot: " + screenshot);
		}
	}
}
