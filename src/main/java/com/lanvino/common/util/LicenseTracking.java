/*
 * Reports the client's licence use to a licence server and remembers, for each address, when it
 * may report again. trackLicense takes the address from the first account, lists the status of
 * every account, and runs performLicenseTracking on a new thread. That method skips the request
 * while the address is still in its backoff window. Otherwise it posts an XML request built by
 * newRequest and prepareRequest, follows redirects by hand, and on success stores the next allowed
 * time from the response's duration.
 */
package com.lanvino.common.util;

import android.text.TextUtils;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.license.xml.LicenseParser;
import com.lanvino.common.controller.license.xml.element.Hardware;
import com.lanvino.common.controller.license.xml.element.LicenseRequest;
import com.lanvino.common.controller.license.xml.element.MachineInformation;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.branding.EAccountType;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class LicenseTracking {

	/**
	 * Holds at most one entry per address, since a successful report removes any old entry for
	 * that address before adding the new one.
	 */
	static List<TrackedAor> mTrackedAors = Collections.synchronizedList(new ArrayList<TrackedAor>());

	public static void trackLicense(final ISettings<ESetting> settings, final IAccountsCtrlActions accountsController) {
		// A null key makes performLicenseTracking choose a key from settings.
		trackLicense(null, settings, accountsController);
	}
	
	public static void trackLicense(final String ltsKey, final ISettings<ESetting> settings,
			final IAccountsCtrlActions accountsController) {
		
		// Use the first account
		Account act = null;
		if (accountsController.getAccountsSize() > 0) {
			act = accountsController.getAccounts().get(0);
		}

		if (act == null) {
			Log.d("LicTracking", "Skipping LTS: no account information");
			return;
		}
		if (TextUtils.isEmpty(act.getUserName()) || TextUtils.isEmpty(act.getDomain())) {
			Log.d("LicTracking", "Skipping LTS: no username or domain information");
			return;
		}

		// Only the first account's address is tracked and backed off, though every account is
		// listed in the request.
		final String aor = act.getUserName() + "@" + act.getDomain();
		final List<Account> accounts = accountsController.getAccounts();

		List<LicenseRequest.AccountInfo> accountInfos = new ArrayList<LicenseRequest.AccountInfo>();
		if (accounts != null) {
			for (final Account account : accounts) {
				accountInfos.add(new LicenseRequest.AccountInfo(
						account.getType() == EAccountType.Sip ? "SIP" : "XMPP",
						account.isEnabled() ? "Enabled" : "Disabled",
						account.getUserName() + "@" + account.getDomain()));
			}

		}
		final List<LicenseRequest.AccountInfo> accountInfos1 = accountInfos;

		// The report runs off the caller's thread and its boolean result is dropped, so failures
		// show only in the log.
		Thread t = new Thread(new Runnable() {
			public void run() {
				performLicenseTracking(ltsKey, settings, aor, accountInfos1);
			}
		});
		t.start();
	}

	/**
	 * The request for this machine and client that the licence server takes, for tracking and for
	 * validating a key.
	 */
	public static LicenseRequest newRequest(String aor, String key, String brand, List<LicenseRequest.AccountInfo> accounts) {
		LicenseRequest request = new LicenseRequest();
		request.setCertificateId(2);
		request.setInstanceKey("");
		request.setLanguage("en-US");
		request.setLicenseMode("StandAlone");
		String deviceId = Utils.getDeviceId();
		// The digest of the device ID fills the machine hash, the hard disk serial and the MAC
		// address fields alike.
		String digest = LicenseUtil.digestMessageAndEncode(deviceId);
		request.setMachineHash(digest);
		MachineInformation machine = new MachineInformation()
				.setHarddiskPnpId("")
				.setHarddiskSn(digest)
				.setHardware(new Hardware())
				.setMacAddress(digest)
				.setMotherboard("");
		request.setMachineInformation(machine);
		request.setMachineName(deviceId);
		request.setUserPortionAor(aor);
		request.setVersion(4);
		request.setBrand(brand);
		request.setClientVersion(Utils.getFullVersion());
		request.setClientTime(System.currentTimeMillis()/1000);
		request.setKey(key);
		request.setAccounts(accounts);
		return request;
	}

	private static String prepareRequest(String aor, String key, String brand, List<LicenseRequest.AccountInfo> accounts) {
		LicenseRequest request = newRequest(aor, key, brand, accounts);
		// If serialization fails, the empty string is returned, and performLicenseTracking still
		// sends it as the body.
		String req = new String("");
		try {
			req = LicenseParser.serializeRequest(request);
		} catch (Exception e1) {
			Log.e("LicTracking", "Unable to build license tracking request", e1);
		}
		return req;
	}

	public static boolean performLicenseTracking(String key, ISettings<ESetting> settings,
			final String aor, List<LicenseRequest.AccountInfo> accounts) {

		String url = settings.getStr(ESetting.CpLicenseServerUrl);
		long now = System.currentTimeMillis()/1000;
		Log.d("LicTracking", "performLicenseTracking() url = " + url + ", now = " + now);
		StringBuffer resp = new StringBuffer();
		int retryCount = 0;

		// Check whether in backoff for this aor
		try {
			// The list's own lock must be held while iterating a synchronized list. A match still
			// inside its window returns true with no request; an entry with nextRefresh 1000 skips
			// a call at now 999 but not one at 1000.
			synchronized(mTrackedAors) {
				Iterator<TrackedAor> it = mTrackedAors.iterator();
				while (it.hasNext()) {
					TrackedAor ta = it.next();
					if (ta.aor.equals(aor) && now < ta.nextRefresh) {
						Log.d("LicTracking", "Skipping LTS for aor " + ta.aor);
						return true;
					}
				}
			}
		} catch (Exception e) {
			Log.e("LicTracking", "Tracked aor error " + e);
		}

		int code = 0;
		// Each pass makes one POST. A 3xx response takes url from Location and loops; any other
		// code ends the loop. retryCount caps this at five requests, so a fifth redirect leaves
		// code in 3xx and the method returns false below.
		while (true) {
			boolean finished = true;
			try {
				retryCount++;
				Log.d("LicTracking", "License tracking request to " + url);
				URL myUrl = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) myUrl.openConnection();
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "text/xml");
				// This static setting applies to every HttpURLConnection in the process, not just
				// this one.
				HttpURLConnection.setFollowRedirects(true);

				// key
				if (TextUtils.isEmpty(key)) {
					// The key is chosen only on the first pass; after that it is no longer empty,
					// so redirected requests keep the same key.
					boolean production = !url.contains("alphacels");
					if (production) {
						key = settings.getStr(ESetting.LtsProductionKey);
					} else {
						key = settings.getStr(ESetting.LtsDemoKey);
					}
				}

				// Write data to stream
				String request = prepareRequest(aor, key, settings.getStr(ESetting.BaseLicenseBrand), accounts);
				Log.d("LicTracking", "Request length: " + request.length());
				// The fixed length is the byte count, which can differ from the character count
				// logged above when the text is not ASCII.
				conn.setFixedLengthStreamingMode(request.getBytes().length);
				OutputStream out = new BufferedOutputStream(conn.getOutputStream(), 4096);
				out.write(request.getBytes());
				out.flush();
				out.close();

				code = conn.getResponseCode();
				if (code == 200) {
					// Read result
					String buf;
					BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()), 4096);
					while ((buf = reader.readLine()) != null) {
						resp.append(buf);
					}
					reader.close();
				} else if (code >= 300 && code < 400) {
					// Redirection
					finished = false;
					url = conn.getHeaderField("Location");
					Log.d("LicTracking", "Got redirection to " + url);
				}
				conn.disconnect();

				if (finished || retryCount >= 5)
					break;
			} catch (Exception e) {
				Log.e("LicTracking", "Error performing LTS request " + e);
				// Any exception returns false and leaves the backoff list untouched, including new
				// URL failing on a missing Location header.
				return false;
			}
		}
		if (code != 200) {
			Log.e("LicTracking", "Bad LTS response " + code);
			return false;
		}
		
		try {
			int duration = LicenseParser.parseResponse(resp.toString()).getDuration();
			Log.d("LicTracking", "duration " + duration);
			// Clamps the refresh interval to between 600 seconds and 72 hours (259200 seconds); a
			// duration of 60 becomes 600, and 300000 becomes 259200.
			if (duration < 600) duration = 600;
			else if (duration > 72 * 3600) duration = 72 * 3600;
			synchronized (mTrackedAors) {
				try {
					Iterator<TrackedAor> it = mTrackedAors.iterator();
	
					while (it.hasNext()) {
						TrackedAor ta = it.next();
						if (ta.aor.equals(aor)) {
							it.remove();
							Log.i("LicTracking", "Removed trackedAor, size = " + mTrackedAors.size());
						}
					}
					// Time is read again because the requests may have taken a while since now was
					// read.
					long nowf = System.currentTimeMillis()/1000;
					TrackedAor trackedAor = new TrackedAor();
					trackedAor.aor = aor;
					trackedAor.nextRefresh = nowf + duration;
					mTrackedAors.add(trackedAor);
					Log.i("LicTracking", trackedAor.aor + " LTS refresh " + trackedAor.nextRefresh);
				} catch (Exception e) {
					Log.e("LicTracking", "trackedAor error " + e);
				}
			}
		} catch (Exception e) {
			Log.e("LicTracking", "Error parsing LTS response " + e);
			return false;
		}
		
		return true;
	}

	static class TrackedAor {
		String aor;
		long nextRefresh;
	}
}
