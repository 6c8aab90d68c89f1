package com.lanvino.common.observers;

import com.lanvino.common.suainterface.CallData;

/**
 * Observer of CallManager's calls.
 */
public interface ICallStateObserver {

	/**
	 * Call states. The first seven follow the SIP stack's numbering, which lookup maps; the others
	 * are this application's own.
	 */
	public enum ECallStates {
		STATE_NULL,
		STATE_CALLING,
		STATE_INCOMING,
		STATE_EARLY,
		STATE_CONNECTING,
		STATE_CONFIRMED,
		STATE_DISCONNECTED,
		STATE_ON_HOLD,
		STATE_ATTEMPT_OUTCALL,
		STATE_RESET;

		/**
		 * The state for the stack's number; an unknown number gives STATE_NULL.
		 */
		public static ECallStates lookup(int state) {
			return (state >= 0 && state <= STATE_DISCONNECTED.ordinal()) ? values()[state] : STATE_NULL;
		}
	}

	/**
	 * How a message for the user is best shown.
	 */
	public enum EMessageFormatHint {
		MSG_FORM_TOAST,
		MSG_FORM_DIALOG
	}

	void OnCallStateChange(ECallStates newState, CallData callData);
	void OnCallVideoStateChange(CallData.EVideoState videoState, CallData callData);
	void OnIncomingDtmf(int callId, int dtmf);
	void OnTransferStatus(int callId, int statusCode);
	void displayMessage(String message);
}
