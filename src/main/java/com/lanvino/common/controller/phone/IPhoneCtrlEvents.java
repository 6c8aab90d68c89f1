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

	int getCallCount();
	ArrayList<CallData> getCallListCopy();
}
