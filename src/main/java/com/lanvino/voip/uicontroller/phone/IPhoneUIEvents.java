/*
 * Declares the phone UI controller's contract: its screen state, the call list and counts, placing
 * and ending calls, and hold, transfer, conference and DTMF by int call id. It also covers audio
 * routing, mute, volume and recording, and moving calls between VoIP and cellular. EPhoneUIState
 * ties each screen state to the phone controller's EPhoneState, so several screen states can share
 * one phone state.
 */
package com.lanvino.voip.uicontroller.phone;

import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents.EPhoneState;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.util.BriaError;

import java.util.ArrayList;

/**
 * Events of the phone UI controller: placing, answering and handling calls, audio routing and the phone screen state.
 */
public interface IPhoneUIEvents extends IUICtrlEvents {
	/**
	 * What the phone screens show; each state stands for the phone controller's state behind it.
	 */
	public enum EPhoneUIState implements IUIStateEnum {
		/**
		 * eIdle and eQuickStart both map to EPhoneState.eIdle, so code that checks only
		 * getPhoneState() cannot tell them apart and must compare the UI state itself.
		 */
		eIdle(EPhoneState.eIdle),
		eQuickStart(EPhoneState.eIdle),
		/**
		 * eQuickStartInCall and the four eInCall states all map to EPhoneState.eInCall. For
		 * example, eInCallKeypad.getPhoneState() returns eInCall.
		 */
		eQuickStartInCall(EPhoneState.eInCall),
		eRinging(EPhoneState.eRinging),
		eIncomingVoipCall(EPhoneState.eIncomingVoipCall),
		eInCall(EPhoneState.eInCall),
		eInCallVideo(EPhoneState.eInCall),
		eInCallAdd(EPhoneState.eInCall),
		eInCallKeypad(EPhoneState.eInCall),
		eCallEnded(EPhoneState.eCallEnded);

		/**
		 * Set once per constant. Every constant passes a non-null value, so getPhoneState never
		 * returns null.
		 */
		private final EPhoneState mPhoneState;

		private EPhoneUIState(EPhoneState phoneState) {
			mPhoneState = phoneState;
		}

		public EPhoneState getPhoneState() {
			return mPhoneState;
		}
	}

	EPhoneUIState getPhoneUIState();

	ArrayList<CallData> getCallListCopy();

	int getCallCount();

	int getOngoingCallCount();

	void idle(int aCallId);

	CallData getLastCall();

	/**
	 * call and callVideo each come in a two-argument and a three-argument form. The extra argument
	 * is a display name, and each form returns a boolean outcome.
	 */
	boolean call(String aTarget, String aAccountName);

	boolean callVideo(String aTarget, String aAccountName);

	boolean callVideo(String aTarget, String aAccountName, String aDisplayName);

	boolean call(String aTarget, String aAccountName, String aDisplayName);

	void startTimerForPriDialer();

	boolean callFromDialer(String aTarget, String aAccountName);

	boolean prefixCall(String aPrefix, String aTarget, String aAccountName);

	/**
	 * Accepting and declining both declare Throwable, so callers must catch or rethrow it.
	 */
	void incomingVoipCallAccepted(int aCallId) throws Throwable;

	void incomingVoipCallDeclined(int aCallId) throws Throwable;

	int hangup(int aCallId);

	boolean hangupAll();

	boolean hold(int aCallId);

	boolean resume(int aCallId);

	void swap();

	void transfer(int aCallId, String aTargetUri, String aDisplayName);

	void transferReplace(int aCallId, int aReplaceCallId);

	void conference(int aCallId, int aConfCallId);

	void splitConference(int aCallId, int aSplitCallId);

	void sendDtmf(int aCallId, String aDtmf);

	String callVoiceMail(String nickname);

	String getVoiceMailNumber(String nickname);

	String getLastCalled();

	boolean isNativeCallInProgress();

	BriaError getLastError();

	void setMicrophoneMute(boolean aMute);

	boolean isMicrophoneMuted();

	void changeVolume(float aNewVolume);

	void startCallRecording(int aCallId);

	void stopCallRecording(int aCallId);

	boolean isCallRecordingActive(int aCallId);

	boolean isCallRecordingActive();

	boolean isCallRecordingPaused();

	int getCurrentMicrophoneLevelDb();

	int getCurrentSpeakerLevelDb();

	int getGenbandSpecificCallCode();

	void showAddInCall();

	void removeAddInCall();

	boolean isWiredHeadsetOn();

	boolean isAudioOutBT();

	boolean isHeadsetPlugged();

	void showVideoInCall();

	void removeVideoInCall();

	void switchToState(EPhoneUIState aState);

	boolean isVoIPOutgoingCallAvailable();

	boolean isAnyOutgoingCallPermitted();

	boolean isIncomingVoIPAvailable(String aNickname);

	boolean isCellServiceAvailable();

	String callGrabber(String aNickname, boolean aIsCallVideo);

	String meetMeConference(String nickname);

	boolean pullCall(String aNickname);

	boolean isPushedToCell();

	void dispositionPushToMobile(int aCallId);

	void dispositionSendToVoicemail(int aCallId);

	boolean tryToFixAudio(CallData aCallData, EConnType aCurrentNtkType);

	void doNotFixAudio(EConnType aNtkType);

	void setPoorNetworkIndicatorFlag(boolean isShown);

	void regeventLogout();

	String getFormattedNumber(String number, boolean isGSMNumber);

	void setPhoneAudioOutput(EPhoneAudioOutput aAudioOutput);

	EPhoneAudioOutput getPhoneAudioOutput();

	void callBack(String cbDialing);

	boolean toggleSpeakerphone();

	void onNativeDialedNumber(String dialingNumber);

	void checkAudioOutput();

	EPhoneAudioOutput getPreviousPhoneAudioOutput();

	boolean isAudioMediaActive(int callId);

	void resetPhoneUIState(EPhoneUIState state);

	String pushToVoIP(String aNickname);

	boolean pushToCell(String aNickname);

	boolean isPushedToVoip();

	boolean isIncomingCallInProgress();

	void setDestroyMainActIfUserMissesCall(boolean b);

	boolean getDestroyMainActIfUserMissesCall();
}
