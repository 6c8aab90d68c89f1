/*
 * Callbacks the network controller makes when a data connection comes up (with its kind), when it
 * goes down, and when cell service is lost (with the state's name as the reason).
 */
package com.lanvino.common.controller.network;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface INetworkCtrlObserver extends IRealCtrlObserver {

	/**
	 * Kind of data connection.
	 */
	public enum EConnType {
		None,
		CellUnknown,
		CellHighSpeed,
		CellLowSpeed,
		Wifi
	}

	void onDataConnected(EConnType connType);
	void onDataDisconnected();
	void onConnectionLost(String reason);
}
