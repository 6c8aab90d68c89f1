/*
 * Fetches the E911 address from the carrier portal on one background thread, formats it and hands
 * the result to the main thread. There the cached string is replaced and observers get
 * onE911AddressUpdated. A fetch starts when requestE911Address is called or when
 * webViewFinishedLoading sees a page under the portal's e911 path. Until the first successful
 * fetch getFormattedE911Address returns an empty string, and a failed fetch is only logged,
 * keeping the previous value.
 */
package com.lanvino.common.controller.e911;

import android.os.Handler;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.CarrierPortalClient;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The subscriber's E911 address, which the carrier's web portal (ESetting.CarrierPortalUrl) keeps:
 * e911/address answers it as JSON (street, city, province, postalCode; {} when none is set). It is
 * asked again whenever the web view finishes a page of the portal's E911 part, where the user
 * changes it.
 */
public class E911AddressManagementCtrl extends RCtrlBase<IE911AddressManagementCtrlObserver, IE911AddressManagementCtrlEvents> implements IE911AddressManagementCtrlEvents {
	private static final String LOG_TAG = "E911AddressManagementCtrl";

	private final ISettingsCtrlActions mSettingsCtrl;
	private final Handler mMainHandler;
	/**
	 * One worker runs requests one after another, so overlapping requests finish in the order they
	 * were asked.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private String mFormattedAddress = "";

	public E911AddressManagementCtrl(IController controller) {
		mSettingsCtrl = controller.getSettingsCtrl().getEvents();
		// Results are posted to the main looper, so mFormattedAddress and the observers are only
		// touched on that thread.
		mMainHandler = new Handler(controller.getContext().getMainLooper());
	}

	@Override
	public IE911AddressManagementCtrlEvents getEvents() {
		return this;
	}

	@Override
	public void shutDown() {
		// shutdownNow interrupts a running fetch and drops queued ones.
		mExecutor.shutdownNow();
	}

	@Override
	public String getFormattedE911Address() {
		return mFormattedAddress;
	}

	@Override
	public void requestE911Address() {
		// The client is built on the calling thread before the task is queued.
		final CarrierPortalClient portal = new CarrierPortalClient(mSettingsCtrl, "e911/address");
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// A failed request or a JSON parse error lands in the catch below, so nothing
					// is posted.
					final String address = format(new JSONObject(portal.get()));
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							mFormattedAddress = address;
							notifyObserver(new INotificationAction<IE911AddressManagementCtrlObserver>() {
								@Override
								public void execute(IE911AddressManagementCtrlObserver observer) {
									observer.onE911AddressUpdated();
								}
							});
						}
					});
				} catch (Exception e) {
					Log.e(LOG_TAG, "requestE911Address() - the portal did not answer", e);
				}
			}
		});
	}

	/**
	 * "street, city, province postalCode", leaving out the parts that are not set.
	 */
	private static String format(JSONObject address) {
		StringBuilder formatted = new StringBuilder();
		// Province "ON" with postalCode "K1A 0B1" gives "ON K1A 0B1"; when both are missing, trim
		// leaves "" and the part is skipped.
		String region = (address.optString("province") + " " + address.optString("postalCode")).trim();
		for (String part : new String[] { address.optString("street"), address.optString("city"), region }) {
			if (part.length() == 0)
				continue;
			// With street "12 King St", no city and region "ON K1A 0B1" the result is "12 King St,
			// ON K1A 0B1".
			if (formatted.length() > 0)
				formatted.append(", ");
			formatted.append(part);
		}
		return formatted.toString();
	}

	@Override
	public void webViewFinishedLoading(String pageUrl, String pageTitle) {
		// The check is a plain prefix of the portal URL followed by "e911", so any deeper page
		// under that path also triggers a fetch.
		if (pageUrl != null && pageUrl.startsWith(mSettingsCtrl.getStr(ESetting.CarrierPortalUrl) + "e911"))
			requestE911Address();
	}
}
