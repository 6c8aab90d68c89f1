/*
 * Callbacks a connectivity observer receives, together with the two enums they carry: which kind
 * of link carries data, and what state the mobile network service is in.
 */
package com.lanvino.common.connectivity;

import com.lanvino.common.connectivity.IConnectivityEvents.ECellType;

public interface IConnectivityCtrlObserver {

	public enum EDataConType {
		eWiFi,
		eCell
	}

	/**
	 * State of the mobile network service.
	 */
	public enum EServiceState {
		eAvailable,
		eEmergency,
		eLost,
		ePowOff
	}

	void onDataConnected(EDataConType conType, ECellType cellType, boolean simultaneousVoiceAndData);
	void onDataDisconnected_();
	void onDataSuspended(boolean suspended);
	void onCellModeChanged(boolean simultaneousVoiceAndData);
	void onServiceStatusChanged(EServiceState state);
}
