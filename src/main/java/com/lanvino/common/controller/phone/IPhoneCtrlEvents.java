/*
 * Declares the phone controller's operations. These cover placing calls (voice, video, with a
 * prefix, to voicemail, call back and through the native dialer) and accepting, declining or
 * disposing of incoming ones. They also cover mid-call control by integer call id: hold, resume,
 * swap, transfer, conference and DTMF. Further methods give call lookups and the phone,
 * native-call and cell state, and control audio through mute, volume, recording, levels and output
 * routing.
 */
package com.lanvino.common.controller.phone;

import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.jni.PhoneNumberData;
import com.lanvino.common.util.BriaError;

import java.util.ArrayList;
import java.util.List;

/**
 * Actions of the phone controller: placing and handling VoIP calls and their audio.
 */
public interface IPhoneCtrlEvents {

	/**
	 * The state values that resetPhoneState accepts.
	 */
	public enum EPhoneState {
		eIdle,
		eRinging,
		eIncomingVoipCall,
		eInCall,
		eCallEnded
	}

	/**
	 * Each call overload takes a target and an account nickname; the longer form adds a display
	 * name, and video calls come in the same two forms.
	 */
	boolean call(String target, String accountNickname);
	boolean call(String target, String accountNickname, String displayName);
	boolean callVideo(String target, String accountNickname);
	boolean callVideo(String target, String accountNickname, String displayName);
	boolean prefixCall(String prefix, String target, String accountNickname);
	void callBack(String number);
	String callVoiceMail(String accountNickname);
	String getVoiceMailNumber(String accountNickname);
	boolean grabCall(String grabberUri, String accountNickname);
	void dialNative(String number, boolean isCallback);
	void onNativeDialedNumber(String number);
	/**
	 * Accepting and declining an incoming VoIP call are the only methods here declared to throw
	 * Throwable, so callers must catch or declare it.
	 */
	void incomingVoipCallAccepted(int callId) throws Throwable;
	void incomingVoipCallDeclined(int callId) throws Throwable;
	boolean disposeIncomingCall(int callId, ECallDispositionMode mode, boolean userAction);
	int hangup(int callId);
	boolean hangupAll();
	boolean hold(int callId);
	boolean resume(int callId);
	void swap();
	void transfer(int callId, String targetUri, String displayName);
	void transferReplace(int callId, int replaceCallId);
	void conference(int callId, int confCallId);
	void splitConference(int callId, int splitCallId);
	void sendDtmf(int callId, String dtmf);
	void idle(int callId);

	/**
	 * These lookups take the same integer call ids that the call-control methods above use.
	 */
	CallData getCall(int callId);
	int getCallCount();
	int getOngoingCallCount();
	ArrayList<CallData> getCallListCopy();
	List<CallData> getCallsForAccount(String accountNickname);
	CallData getLastCall();
	String getLastCalled();
	BriaError getLastError();
	void resetPhoneState(EPhoneState state);
	boolean isIncomingCallInProgress();

	void startTimerForPriDialer();
	boolean isNativeCallInProgress();
	boolean isNativeCallRinging();
	boolean isPushedToCell();
	int getGenbandSpecificCallCode();

	void setMicrophoneMute(boolean mute);
	boolean isMicrophoneMuted();
	void changeVolume(float volume);
	void startCallRecording(int callId);
	void stopCallRecording(int callId);
	boolean isCallRecordingActive(int callId);
	/**
	 * isCallRecordingActive comes in two forms: one takes a call id, and one takes no argument.
	 */
	boolean isCallRecordingActive();
	boolean isCallRecordingPaused();
	int getCurrentMicrophoneLevelDb();
	int getCurrentSpeakerLevelDb();
	boolean isAudioMediaActive(int callId);

	boolean isWiredHeadsetOn();
	boolean getWiredHeadsetIsPlugged();
	/**
	 * Output routing uses EPhoneAudioOutput, which has four values: earpiece, speaker, headset and
	 * Bluetooth.
	 */
	void setPhoneAudioOutput(EPhoneAudioOutput audioOutput);
	EPhoneAudioOutput getPhoneAudioOutput();
	EPhoneAudioOutput getPreviousPhoneAudioOutput();
	boolean toggleSpeakerphone();
	void checkAudioOutput();

	boolean tryToFixAudio(CallData callData, EConnType connType);
	void doNotFixAudio(EConnType connType);
	void handleVQmonAlert(int callId, int alert, int severity, String xmlAlert);
	String getFormattedNumber(String number, boolean isGSMNumber);
	PhoneNumberData getPhoneNumber(String number);
}
