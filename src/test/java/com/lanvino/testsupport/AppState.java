/*
 * Nulls or replaces, by reflection, the static fields that keep state between tests, so each
 * singleton is built again against the new application. All settings persister fields are pointed
 * at one SharedPreferences persister named "settings". The licences are reset and the log file is
 * closed. Hub calls fresh before holding the base licence, so the licence it takes is not wiped by
 * the reset here.
 */
package com.lanvino.testsupport;

import android.content.Context;

import com.lanvino.common.controller.license.Licences;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDatabaseHelper;
import com.lanvino.common.controller.im.ImSessionHistory;
import com.lanvino.common.controller.settings.persister.ISettingsPersister;
import com.lanvino.common.controller.settings.persister.SettingsPersister;
import com.lanvino.common.controller.settings.persister.SharedPreferencesSettingsPersister;
import com.lanvino.common.suainterface.CallManager;
import com.lanvino.common.suainterface.LdapManager;
import com.lanvino.common.suainterface.MwiManager;
import com.lanvino.common.suainterface.PresenceWatcherSubsClient;
import com.lanvino.common.suainterface.RegistrationManager;
import com.lanvino.common.suainterface.SipStackManager;
import com.lanvino.common.suainterface.SopiAddrBookSubsClient;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric keeps the application's static state from one test to the next, while each test
 * gets a new application: this puts the process-wide state back to a fresh start, as a new
 * process would have it.
 */
public final class AppState {

	/**
	 * Call fresh before anything starts the program, since the singletons cleared here would
	 * otherwise keep the last test's application and objects.
	 */
	public static void fresh(Context context) {
		// the process-wide application context, which a new process's persisters start from
		ReflectionHelpers.setStaticField(Utils.class, "context", context);
		// One persister serves the old global, default and list fields, so all settings read and
		// write the same "settings" preferences that tests may fill directly.
		ISettingsPersister persister = new SharedPreferencesSettingsPersister("settings");
		ReflectionHelpers.setStaticField(SettingsPersister.class, "OldGlobalSetitngsPersister", persister);
		ReflectionHelpers.setStaticField(SettingsPersister.class, "DefaultPersister", persister);
		ReflectionHelpers.setStaticField(SettingsPersister.class, "mPersisters", new ISettingsPersister[] { persister });
		// A null instance makes the next access build a new manager.
		ReflectionHelpers.setStaticField(SipStackManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(RegistrationManager.class, "sInstance", null);
		ReflectionHelpers.setStaticField(CallManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(CallManager.class, "mController", null);
		ReflectionHelpers.setStaticField(MwiManager.class, "mInstance", null);
		Licences.reset();
		// Closed while logDirectory still holds the last test's directory; the directory is
		// cleared only afterwards.
		Log.closeFile();
		ReflectionHelpers.setStaticField(Log.class, "logDirectory", null);
		ReflectionHelpers.setStaticField(AnalyticsDatabaseHelper.class, "mInstance", null);
		ReflectionHelpers.setStaticField(SopiAddrBookSubsClient.class, "mInstance", null);
		ReflectionHelpers.setStaticField(PresenceWatcherSubsClient.class, "mInstance", null);
		ReflectionHelpers.setStaticField(LdapManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(ImSessionHistory.class, "mSingletonInstance", null);
	}
}
