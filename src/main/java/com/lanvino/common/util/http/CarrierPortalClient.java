package com.lanvino.common.util.http;

import android.util.Base64;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads from the carrier's web portal (ESetting.CarrierPortalUrl, joined to the path with no
 * separator added) as the provisioned user: the provisioning credentials go as HTTP Basic
 * authentication.
 */
public class CarrierPortalClient {
	private final String mUrl;
	private final String mCredentials;

	/**
	 * Takes the address and credentials from the settings now, on the caller's thread.
	 */
	public CarrierPortalClient(ISettingsCtrlActions settings, String path) {
		mUrl = settings.getStr(ESetting.CarrierPortalUrl) + path;
		mCredentials = settings.getStr(ESetting.ProvisioningUsername) + ":" + settings.getStr(ESetting.ProvisioningPassword);
	}

	/**
	 * Returns the body of the answer; any answer but 200 is an IOException.
	 */
	public String get() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(mCredentials.getBytes("UTF-8"), Base64.NO_WRAP));
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("portal answered " + connection.getResponseCode() + " for " + mUrl);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				body.write(buffer, 0, n);
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
