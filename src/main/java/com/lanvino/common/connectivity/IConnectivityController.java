/*
 * A contract with no logic of its own: callers start the controller, read the current data
 * connection kind, cell mode and signal strength, follow changes through its observable, and close
 * it.
 */
package com.lanvino.common.connectivity;

import android.telephony.SignalStrength;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver.EDataConType;
import com.lanvino.common.connectivity.IConnectivityEvents.ECellType;
import com.lanvino.common.util.IObservable;

/**
 * Tracks the data connection (WiFi or mobile) and the mobile network.
 */
public interface IConnectivityController {
	void start();
	void close();
	boolean checkIfPhoneIsReady();
	EDataConType getConnectionType();
	ECellType getCellModeType();
	SignalStrength getSignalStrength();
	IObservable<IConnectivityCtrlObserver> getObservable();
}
