package com.lanvino.common.controller.phone;

import com.lanvino.common.suainterface.CallData;

import java.util.ArrayList;

/**
 * Actions of the phone controller.
 */
public interface IPhoneCtrlEvents {

	public enum EPhoneState {
		eIdle,
		eRinging,
		eIncomingVoipCall,
		eInCall,
		eCallEnded
	}

	CallData getCall(int callId);
	int getCallCount();
	ArrayList<CallData> getCallListCopy();
	boolean isNativeCallInProgress();
	boolean isNativeCallRinging();
	void handleVQmonAlert(int callId, int alert, int severity, String xmlAlert);
}
