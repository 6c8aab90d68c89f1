/*
 * Checks address book sync against a local NAB server with subscriber alice. Contacts serves the
 * phone's contacts from a fixed table. setUp registers that table under the contacts authority and
 * adds the local phone account to the account manager. The hub is pointed at the server, and the
 * observer records sync start and completion as strings. Each test triggers a manual sync and
 * waits for both events.
 */
package com.lanvino.common.controller.nabsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.testsupport.Hub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nabserver.NabServer;

/**
 * The address book sync through the hub, against the network address book stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NabSyncControllerTest {
	/** The phone's contacts: name, number, account name, account type. */
	public static class Contacts extends ContentProvider {
		/**
		 * Two rows belong to the local phone account and one to another account, so a filtered
		 * query returns only Bob's two numbers.
		 */
		static final String[][] ROWS = { { "Bob", "5551000", "Phone", "com.android.localphone" },
				{ "Bob", "5551001", "Phone", "com.android.localphone" }, { "Carol", "5552000", "carol@example.com", "com.google" } };

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Columns follow the caller's projection and only name and number are filled; args,
			// when given, are account type then name, so {"com.android.localphone", "Phone"}
			// matches Bob's rows and null args match every row.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String[] row : ROWS) {
				if (args == null || (row[3].equals(args[0]) && row[2].equals(args[1])))
					cursor.addRow(new Object[] { row[0], row[1] });
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private Hub mHub;
	private NabServer mServer;
	private INabSyncCtrlActions mSync;
	private final List<String> mEvents = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		mServer = new NabServer();
		mServer.addSubscriber("alice", "prov-secret");
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("Phone", "com.android.localphone"));
		mHub = new Hub(RuntimeEnvironment.getApplication());
		mHub.settings.set(ESetting.NabSyncServerUrl, mServer.getUrl());
		mHub.settings.set(ESetting.ProvisioningUsername, "alice");
		mHub.controller.getNabSyncCtrl().getObservable().attachObserver(new INabSyncCtrlObserver() {
			@Override
			public void onSyncStarted() {
				mEvents.add("started");
			}

			@Override
			public void onSyncComplete(boolean success, String reason) {
				mEvents.add(success + " " + reason);
			}

			@Override
			public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {
			}
		});
		mSync = mHub.controller.getNabSyncCtrl().getEvents();
	}

	@After
	public void tearDown() throws Throwable {
		mHub.controller.shutDown();
		mServer.stop();
	}

	@Test
	public void thePhonesContactsAreSyncedAndTheResultReported() throws Exception {
		mHub.settings.set(ESetting.ProvisioningPassword, "prov-secret");
		mSync.syncContacts(NabSyncController.NabSyncTrigger.MANUAL);
		// The sync runs in the background, so it is already in progress when the call returns.
		assertTrue(mSync.isSyncInProgress());
		Hub.idleUntil("the sync did not end", () -> mEvents.size() == 2);

		// Success reports an empty reason, hence "true "; the server keeps Bob's two numbers as
		// "5551000,5551001" and has no Carol.
		assertEquals(Arrays.asList("started", "true "), mEvents);
		assertEquals(Collections.singletonMap("Bob", "5551000,5551001"), mServer.addressBook("alice"));
		assertFalse(mSync.isSyncInProgress());
		// Set only by a successful sync: the failed one below leaves it unchanged.
		long lastSync = mSync.getLastSyncTime();
		assertTrue(lastSync > 0);

		mEvents.clear();
		// The server answers the wrong password with 401, which comes back as the reason.
		mHub.settings.set(ESetting.ProvisioningPassword, "wrong");
		mSync.syncContacts(NabSyncController.NabSyncTrigger.MANUAL);
		Hub.idleUntil("the sync did not end", () -> mEvents.size() == 2);
		assertEquals(Arrays.asList("started", "false 401 Unauthorized"), mEvents);
		assertEquals(lastSync, mSync.getLastSyncTime());
	}
}
