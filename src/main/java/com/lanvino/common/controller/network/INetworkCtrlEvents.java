/*
 * The queries other components put to the network controller: its connectivity state machine, the
 * current connection kind and whether cell service is ready.
 */
package com.lanvino.common.controller.network;

import com.lanvino.common.connectivity.IConnectivityController;

/**
 * Actions of the network controller.
 */
public interface INetworkCtrlEvents {
	IConnectivityController getConnectivityCtrl();
	INetworkCtrlObserver.EConnType getConnectionStatus();
	boolean isCellServiceReady();
}
