/*
 * Uploads the phone's contacts as JSON to the address book server named in settings, authenticated
 * with the provisioning credentials. syncContacts is the entry point. It drops a call while a sync
 * is running, and it skips non-manual triggers when Wi-Fi-only is set and Wi-Fi is down. Otherwise
 * it tells observers the sync started and runs upload on a new thread. When the thread finishes,
 * the main thread records the success time, clears the in-progress flag and reports the outcome.
 */
package com.lanvino.common.controller.nabsync;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Base64;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The network address book sync: the phone's contacts (those of the device's contacts account,
 * NabSyncAccountUtil), with their numbers, are sent to the network address book server
 * (NabSyncServerUrl) as the provisioned user, HTTP Basic authentication. One sync runs at a time, on a background thread; the observers learn on the
 * main thread that it started and how it ended. With NabSyncAllowWifiOnly the syncs the app starts
 * by itself wait for Wi-Fi; a manual sync is the user's choice.
 */
public class NabSyncController extends RCtrlBase<INabSyncCtrlObserver, INabSyncCtrlActions> implements INabSyncCtrlActions {
	private static final String THIS_FILE = "NabSyncController";
	/**
	 * Name of the private SharedPreferences file; it holds only the time of the last successful
	 * sync, under LAST_SYNC_TIME.
	 */
	private static final String PREFERENCES = "nabsync";
	private static final String LAST_SYNC_TIME = "LastSyncTime";

	/** What started a sync. */
	public enum NabSyncTrigger {
		MANUAL,
		CONTACTCHANGEINTERNAL,
		BACKGROUND,
		FOREGROUND
	}

	private final Context mContext;
	private final ISettingsCtrlActions mSettingsCtrl;
	/**
	 * Set inside the synchronized syncContacts and cleared on the main thread after the upload. It
	 * is volatile so that isSyncInProgress and the next syncContacts call see the change from any
	 * thread.
	 */
	private volatile boolean mSyncInProgress = false;

	public NabSyncController(IController controller) {
		mContext = controller.getContext();
		mSettingsCtrl = controller.getSettingsCtrl().getEvents();
	}

	@Override
	public INabSyncCtrlActions getEvents() {
		return this;
	}

	@Override
	public void shutDown() {
	}

	@Override
	public boolean isSyncInProgress() {
		return mSyncInProgress;
	}

	@Override
	public long getLastSyncTime() {
		// Returns 0 until a sync has succeeded, because the time is stored only on success.
		return preferences().getLong(LAST_SYNC_TIME, 0);
	}

	private SharedPreferences preferences() {
		return mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	@Override
	public synchronized void syncContacts(final NabSyncTrigger trigger) {
		// A call made while a sync is running is dropped, not queued, and observers hear nothing
		// about it.
		if (mSyncInProgress) {
			Log.i(THIS_FILE, "syncContacts(" + trigger + ") - a sync is already running");
			return;
		}
		// Only MANUAL bypasses the Wi-Fi-only setting. For example, a BACKGROUND trigger on mobile
		// data with the setting on returns without syncing and without notifying anyone.
		if (trigger != NabSyncTrigger.MANUAL && mSettingsCtrl.getBool(ESetting.NabSyncAllowWifiOnly) && !Utils.isWifiConnected()) {
			Log.i(THIS_FILE, "syncContacts(" + trigger + ") - waiting for Wi-Fi");
			return;
		}
		// Set before the thread starts, so any call that arrives in the meantime is rejected at
		// the check above.
		mSyncInProgress = true;
		notifyObserver(new INotificationAction<INabSyncCtrlObserver>() {
			@Override
			public void execute(INabSyncCtrlObserver observer) {
				observer.onSyncStarted();
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				String failure = null;
				try {
					upload(trigger);
				} catch (IOException | JSONException | RuntimeException e) {
					// The reason given to observers is the exception's message, or its toString
					// when the message is null. An HTTP 401 answer, for example, gives "401 " plus
					// the server's response message, as thrown by upload.
					failure = (e.getMessage() != null) ? e.getMessage() : e.toString();
					Log.e(THIS_FILE, "Address book sync failed: " + failure);
				}
				final String reason = failure;
				// The flag is cleared on the main thread before observers are notified, so an
				// observer can start a new sync from onSyncComplete.
				Threading.executeOnMainThread(new Runnable() {
					@Override
					public void run() {
						if (reason == null)
							preferences().edit().putLong(LAST_SYNC_TIME, System.currentTimeMillis()).apply();
						mSyncInProgress = false;
						notifyObserver(new INotificationAction<INabSyncCtrlObserver>() {
							@Override
							public void execute(INabSyncCtrlObserver observer) {
								// On success the reason is an empty string, never null.
								observer.onSyncComplete(reason == null, (reason == null) ? "" : reason);
							}
						});
					}
				});
			}
		}, "NabSync").start();
	}

	/**
	 * The phone's contacts, display name and numbers: those of the device's own contacts account
	 * when it has one, else all.
	 */
	private JSONArray contacts() throws JSONException {
		// Contacts are keyed by display name, so two contacts with the same name merge into one
		// entry holding all their numbers. LinkedHashMap keeps the cursor's order.
		Map<String, JSONObject> contacts = new LinkedHashMap<String, JSONObject>();
		NabSyncAccountUtil.ContactAccount account = NabSyncAccountUtil.getContactAccountForDevice(mContext);
		String selection = null;
		String[] selectionArgs = null;
		// Without a device contacts account the query has no selection, so it returns numbers from
		// every account.
		if (account != null) {
			selection = ContactsContract.RawContacts.ACCOUNT_TYPE + "=? AND " + ContactsContract.RawContacts.ACCOUNT_NAME + "=?";
			selectionArgs = new String[] { account.type, account.name };
		}
		Cursor cursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER }, selection, selectionArgs, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					String name = cursor.getString(0);
					if (!contacts.containsKey(name))
						contacts.put(name, new JSONObject().put("name", name).put("numbers", new JSONArray()));
					// Each phone row adds one number. A contact with two numbers therefore becomes
					// {"name":"A","numbers":["n1","n2"]}.
					contacts.get(name).getJSONArray("numbers").put(cursor.getString(1));
				}
			} finally {
				cursor.close();
			}
		}
		return new JSONArray(contacts.values());
	}

	private void upload(NabSyncTrigger trigger) throws IOException, JSONException {
		// The body is {"trigger":"MANUAL","contacts":[...]}. The contacts are read before any
		// connection is opened, so a query failure sends nothing.
		byte[] body = new JSONObject().put("trigger", trigger.name()).put("contacts", contacts()).toString().getBytes("UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(mSettingsCtrl.getStr(ESetting.NabSyncServerUrl)).openConnection();
		try {
			// 10 s each for connecting and for reading.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			String credentials = mSettingsCtrl.getStr(ESetting.ProvisioningUsername) + ":" + mSettingsCtrl.getStr(ESetting.ProvisioningPassword);
			// HTTP Basic authentication: "username:password" encoded as UTF-8 and then base64
			// without line breaks (NO_WRAP), because a line break would split the header value.
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
			connection.setRequestProperty("Content-Type", "application/json");
			// No request method is set; HttpURLConnection switches its default GET to POST when
			// getOutputStream is called with output enabled.
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			int status = connection.getResponseCode();
			// Any status other than 200, even another 2xx such as 204, fails the sync with "status
			// message" as the reason.
			if (status != HttpURLConnection.HTTP_OK)
				throw new IOException(status + " " + connection.getResponseMessage());
		} finally {
			connection.disconnect();
		}
	}
}
