package com.lanvino.common.controller.bluetooth;

import android.content.Context;

/**
 * Actions of the Bluetooth controller, which plays call audio on a connected headset.
 */
public interface IBluetoothCtrlActions {
	/**
	 * Starts following the Bluetooth headset profile.
	 */
	void init(Context context);

	/**
	 * Takes the call audio off the headset; with stopListening, the headset is no longer followed.
	 */
	void releaseBluetooth(boolean stopListening);
}
