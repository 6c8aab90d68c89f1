/*
 * Listener for IConnectionManager.addListener: data connected, with its type, or disconnected.
 */
package com.lanvino.common.suainterface;

import com.lanvino.common.controller.network.INetworkCtrlObserver;

public interface IConnectionManagerListener {
	void dataConnected(INetworkCtrlObserver.EConnType connType);
	void dataDisconnected();
}
