/*
 * Declares the callbacks the phone UI controller delivers to screens. These cover screen state
 * changes, call data and video changes, new call log entries, call quality, network, headset, mute
 * and service changes, and the end of a native call.
 */
package com.lanvino.voip.uicontroller.phone;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the phone UI controller: phone screen state, call data, call quality and audio device changes.
 */
public interface IPhoneUIObserver extends IUICtrlObserver {
	void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState state, Object[] args);
	void onPhoneUIShutdown();
	/**
	 * OnCallDataUpdated and OnCallVideoStateChanged start with a capital letter, unlike the other
	 * callbacks, and implementers must match that spelling.
	 */
	void OnCallDataUpdated(CallData callData);
	void OnCallVideoStateChanged(CallData callData);
	void onNewCommLog(ICommLog commLog);
	void onPktLossInfo(int pktLoss);
	void onGoodQualityProven();
	void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType connType);
	void onSetPhoneNumber(String phoneNumber);
	void onSetAddCallPhoneNumber(String phoneNumber);
	void onPoorNetworkQuality(boolean poor);
	void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType connType);
	void onWiredHeadsetStateChanged(boolean plugged);
	void onMicrophoneMuteStateChanged();
	void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState state);
	void onNativeCallTerminated();
}
