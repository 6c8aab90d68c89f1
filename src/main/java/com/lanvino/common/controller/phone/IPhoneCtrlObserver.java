/*
 * Callbacks through which the phone controller tells its observers about phone and call state,
 * call quality, call logs, audio routing and device events. PhoneController raises the ones it
 * uses through notifyObserver, wrapping each in a one-method action.
 */
package com.lanvino.common.controller.phone;

import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IPhoneCtrlObserver extends IRealCtrlObserver {
	void OnDisplayMessage(String message);
	void OnDisplayMessage(String message, ICallStateObserver.EMessageFormatHint formatHint);
	/**
	 * PhoneController's setState sends this every time it runs, even when the state has not
	 * changed.
	 */
	void OnPhoneStateChanged(IPhoneCtrlEvents.EPhoneState phoneState);
	void OnCallVideoStateChanged(CallData callData);
	void OnPktLossInfo(int pktLoss);
	void OnPoorNetworkQuality(boolean isPoor);
	void OnNewCommLog(ICommLog log);
	void OnMissedCall();
	void OnGoodQualityProven();
	/**
	 * Sent a few seconds after a call is first up and no received audio has been processed; the
	 * user's answer goes back through tryToFixAudio or doNotFixAudio.
	 */
	void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType currentNetType);
	void OnPowerManagerActivate();
	void OnPowerManagerDeactivate();
	void OnKeyguardEnable();
	void OnKeyguardDisable();
	void OnBringGuiToForegroundDueToIncomingCall();
	void OnManualHandoff(boolean isActive);
	void OnWiredHeadsetStateChanged(boolean attached);
	void OnCallDataUpdated(CallData callData);
	void OnNativeCallTerminated();
	void OnVQmonAlert(int tsmCallId, int alert, int severity, String xmlAlert);
	void OnVQmonServerPostFinished(boolean result, Exception e);
	void onAudioStreamChanged(int newStreamId);
	void onMicrophoneMuteChanged();
}
