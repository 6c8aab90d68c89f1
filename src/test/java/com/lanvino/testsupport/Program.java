package com.lanvino.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.Licences;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.SplashScreenActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import contactsprovider.ContactsProvider;

/**
 * The program started from the launcher, as Android does it: the installed library in place, the
 * contacts provider stand-in registered, the splash screen opened, and the service and activity it
 * starts created. Returns the main activity showing. The licences given are held by test-only
 * code once the process state is fresh, before the program starts.
 */
public final class Program {

	public static MainActivity start(Application app, Intent launch, ELicenseType... held) {
		AppState.fresh(app);
		for (ELicenseType type : held)
			Licences.hold(type);
		File lib = new File(app.getFilesDir().getParentFile(), "lib/libnativelib.so");
		lib.getParentFile().mkdirs();
		try {
			lib.createNewFile();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		ReflectionHelpers.setStaticField(BriaVoipService.class, "smInstance", null);
		ReflectionHelpers.setStaticField(BriaVoipService.class, "mbStartForeGround", false);

		Robolectric.buildActivity(SplashScreenActivity.class, launch).setup();
		MainActivity main = null;
		for (int round = 0; round < 20 && main == null; round++) {
			Intent service = shadowOf(app).getNextStartedService();
			if (service != null && service.getComponent() != null
					&& BriaVoipService.class.getName().equals(service.getComponent().getClassName()))
				Robolectric.buildService(BriaVoipService.class, service).create().startCommand(0, round);
			Intent activity = shadowOf(app).getNextStartedActivity();
			if (activity != null && MainActivity.class.getName().equals(activity.getComponent().getClassName()))
				main = Robolectric.buildActivity(MainActivity.class, activity).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		if (main == null)
			throw new AssertionError("MainActivity never came up");
		return main;
	}

	/** Started from the home screen's launcher icon. */
	public static MainActivity start(Application app, ELicenseType... held) {
		return start(app, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), held);
	}

	/** Picks the item labelled label from the list of the dialog shown last. */
	public static void choose(String label) {
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			labels.add(items.getAdapter().getItem(i).toString());
		items.performItemClick(null, labels.indexOf(label), 0);
		Hub.idle();
	}
}
