/*
 * Stand-in for Google Play services' Cast (not served): a receiver device, carried in its
 * route's extras.
 */
package com.google.android.gms.cast;

import android.os.Bundle;

/**
 * Keeps a device as two string extras; getFromBundle gives null without a bundle or its id extra.
 */
public class CastDevice {
	public static final String EXTRA_CAST_DEVICE_ID = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID";
	public static final String EXTRA_CAST_DEVICE_NAME = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_NAME";

	private final String mDeviceId;
	private final String mFriendlyName;

	public CastDevice(String deviceId, String friendlyName) {
		mDeviceId = deviceId;
		mFriendlyName = friendlyName;
	}

	public static CastDevice getFromBundle(Bundle extras) {
		if (extras == null || !extras.containsKey(EXTRA_CAST_DEVICE_ID))
			return null;
		return new CastDevice(extras.getString(EXTRA_CAST_DEVICE_ID), extras.getString(EXTRA_CAST_DEVICE_NAME));
	}

	public void putInBundle(Bundle extras) {
		extras.putString(EXTRA_CAST_DEVICE_ID, mDeviceId);
		extras.putString(EXTRA_CAST_DEVICE_NAME, mFriendlyName);
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	public String getFriendlyName() {
		return mFriendlyName;
	}
}
