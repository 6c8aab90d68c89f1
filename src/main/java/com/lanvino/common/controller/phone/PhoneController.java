/*
 * Turns UI requests into CallManager calls and rebuilds its own call table from the stack's state
 * reports. OnCallStateChange adds a call on its first calling or incoming report, updates it on
 * later reports and removes it on disconnect; after each change stateOfCalls recomputes the phone
 * state, which setState pushes to observers. The SAVP flag set by a dial holds only the latest
 * dial and is cleared by the next new call report of either direction. Delayed work runs on a
 * main-looper Handler, and shutDown drops it and detaches from CallManager. Audio routing keeps
 * the current and previous output so the speaker toggle can go back.
 */
package com.lanvino.common.controller.phone;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.commlog.CommLog;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.local.LocalCommLogController;
import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.CallManager;
import com.lanvino.common.suainterface.SipStackManager;
import com.lanvino.common.suainterface.jni.CallManager_swig;
import com.lanvino.common.suainterface.jni.PhoneNumberData;
import com.lanvino.common.suainterface.jni.PhoneNumberParser;
import com.lanvino.common.suainterface.jni.SipMain_swig;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The phone controller. It places and handles the VoIP calls through CallManager, keeps the list
 * of calls as the stack reports them, derives the phone state from it and tells its observers
 * about calls, call logs and audio.
 */
public class PhoneController extends RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> implements IPhoneCtrlEvents, ICallStateObserver {
	private static final String LOG_TAG = "PhoneController";
	/**
	 * How long after a call is up its incoming audio is checked for the no-audio fix.
	 */
	static final long NO_AUDIO_CHECK_DELAY_MS = 5000;
	/**
	 * Wait in startTimerForPriDialer before the alias component is returned to its manifest
	 * default enabled state.
	 */
	private static final long PRI_DIALER_DELAY_MS = 5000;

	private final IController mController;
	private final ISettingsCtrlActions mSettingsCtrl;
	private final Context mContext;
	private final CallManager mCallManager;
	/**
	 * Bound to the main looper, so the no-audio check and the alias reset run on the UI thread;
	 * shutDown removes every task posted here.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Calls reported by the stack and not yet ended, keyed by call id; insertion order keeps
	 * getCallListCopy and the state scan in the order calls first appeared. Entries are added only
	 * by a new calling or incoming report and removed on disconnect or reset.
	 */
	private final LinkedHashMap<Integer, CallData> mCalls = new LinkedHashMap<Integer, CallData>();
	/**
	 * Connection types on which the user turned down the no-audio fix; checkIncomingAudio stays
	 * silent on them for the rest of this controller's life, since nothing removes entries.
	 */
	private final EnumSet<EConnType> mNoAudioFixDeclined = EnumSet.noneOf(EConnType.class);

	/**
	 * Last state stored by setState or resetPhoneState; OnCallStateChange compares against it to
	 * decide whether to report.
	 */
	private EPhoneState mState = EPhoneState.eIdle;
	/**
	 * Set in onCallEnded to the call just removed from mCalls, so it stays readable after it
	 * leaves the table.
	 */
	private CallData mLastCall;
	/**
	 * Set before the stack is asked to dial, so it holds the attempt even when the dial fails; a
	 * native dial report also overwrites it.
	 */
	private String mLastCalled;
	/**
	 * Error of the last failed place or voicemail lookup; a successful place clears it to null,
	 * other operations leave it alone.
	 */
	private BriaError mLastError;
	/**
	 * Both start at the earpiece; setPhoneAudioOutput moves the current value into the previous
	 * one only when the output really changes.
	 */
	private EPhoneAudioOutput mAudioOutput = EPhoneAudioOutput.eEarpiece;
	private EPhoneAudioOutput mPreviousAudioOutput = EPhoneAudioOutput.eEarpiece;
	/**
	 * True after a non-callback native dial or an incoming call pushed to the hand-off number; a
	 * callback dial sets it back to false.
	 */
	private boolean mPushedToCell = false;
	/**
	 * The mute the user chose; the stack's own mute can be lost when it re-opens the audio device.
	 */
	private boolean mMicrophoneMuted = false;
	/**
	 * The call being dialed offers SRTP with a fallback to plain RTP (EEncryptAudio.Optional): the
	 * stack redials it as RTP/AVP when the far end answers 488.
	 */
	private boolean mDialingSavp = false;

	/**
	 * Registers with the CallManager singleton as the call-state observer; shutDown is the
	 * matching detach.
	 */
	public PhoneController(IController controller) {
		mController = controller;
		// Settings are fetched once here, while accounts are fetched from the parent controller on
		// each use by getAccounts.
		mSettingsCtrl = controller.getSettingsCtrl().getEvents();
		mContext = controller.getContext();
		mCallManager = CallManager.getInstance();
		mCallManager.attachObserver(this);
	}

	@Override
	public IPhoneCtrlEvents getEvents() {
		// The controller serves as its own events interface, so callers reach these actions
		// directly.
		return this;
	}

	@Override
	public void shutDown() {
		mCallManager.detachObserver(this);
		// A null token removes every posted runnable, so a pending no-audio check or alias reset
		// will not run after shutdown.
		mHandler.removeCallbacksAndMessages(null);
	}

	private IAccountsCtrlActions getAccounts() {
		return mController.getAccountsCtrl().getEvents();
	}

	private AudioManager getAudioManager() {
		return (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	}

	// ---- placing calls ----

	private boolean fail(String message) {
		// Logs the reason and records it as a generic error with code 0 for getLastError; it
		// returns false so callers can end with return fail(...).
		Log.w(LOG_TAG, message);
		mLastError = new BriaError(BriaError.EErrorType.EERROR_GENERIC, 0, message);
		return false;
	}

	/**
	 * A number or user becomes a SIP URI at the account's domain.
	 */
	private static String toUri(String target, Account account) {
		// Trimmed first; a target already carrying a sip:, sips: or tel: scheme is returned as is.
		// Otherwise a value with @ only gets sip: in front, and a bare one also gets the account
		// domain, e.g. 1234 with domain d becomes sip:1234@d.
		String uri = target.trim();
		if (uri.startsWith("sip:") || uri.startsWith("sips:") || uri.startsWith("tel:"))
			return uri;
		return "sip:" + (uri.contains("@") ? uri : uri + "@" + account.getDomain());
	}

	private boolean place(String target, String accountNickname, String displayName, boolean video) {
		// A null or empty nickname picks the primary account; any other nickname is looked up and
		// may yield null.
		Account account = (accountNickname == null || accountNickname.length() == 0)
				? getAccounts().getPrimaryAccount() : getAccounts().getAccount(accountNickname);
		// Checks run in order (target, account, registration); the first one that fails records
		// the error and returns false without dialing.
		if (target == null || target.trim().length() == 0)
			return fail("No number to call");
		if (account == null)
			return fail("No account to call with");
		if (!account.isRegistered())
			return fail("Account " + account.getNickname() + " is not registered");
		mLastCalled = target;
		// Only the Optional encryption setting arms the flag; the next new call report reads and
		// clears it.
		mDialingSavp = account.getEncryptAudioType() == EEncryptAudio.Optional;
		int result = mCallManager.dial(toUri(target, account), account.getNickname(), video);
		// Only a result of 1 counts as placed; any other value ends up in the error text, e.g. 0
		// gives "... could not be placed (0)".
		if (result != 1)
			return fail("The call to " + target + " could not be placed (" + result + ")");
		// A successful dial clears an earlier error.
		mLastError = null;
		return true;
	}

	@Override
	public boolean call(String target, String accountNickname) {
		return place(target, accountNickname, null, false);
	}

	@Override
	public boolean call(String target, String accountNickname, String displayName) {
		return place(target, accountNickname, displayName, false);
	}

	@Override
	public boolean callVideo(String target, String accountNickname) {
		return place(target, accountNickname, null, true);
	}

	@Override
	public boolean callVideo(String target, String accountNickname, String displayName) {
		return place(target, accountNickname, displayName, true);
	}

	@Override
	public boolean prefixCall(String prefix, String target, String accountNickname) {
		// The prefix is joined directly before toUri runs, e.g. prefix 9 and target 123 dial 9123
		// at the account domain.
		return call(prefix + target, accountNickname);
	}

	@Override
	public boolean grabCall(String grabberUri, String accountNickname) {
		// The grab URI goes through the normal call path, so a bare value also gets the account
		// domain.
		return call(grabberUri, accountNickname);
	}

	@Override
	public String getVoiceMailNumber(String accountNickname) {
		Account account = getAccounts().getAccount(accountNickname);
		// Null when the nickname matches no account.
		return (account != null) ? account.getVoiceMailNumber() : null;
	}

	/**
	 * Calls the account's voicemail and returns its number, or null when it has none or the call
	 * could not be placed.
	 */
	@Override
	public String callVoiceMail(String accountNickname) {
		String number = getVoiceMailNumber(accountNickname);
		// Null and empty numbers both fail before any dial; the reason is recorded for
		// getLastError and null is returned.
		if (number == null || number.length() == 0) {
			fail("No voicemail number for " + accountNickname);
			return null;
		}
		// place has already recorded its own error when it returns false.
		return call(number, accountNickname) ? number : null;
	}

	/**
	 * Hands the number to the device's own dialer.
	 */
	public static void directCallToNativeDialer(Context context, String number) {
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
		// ACTION_CALL with a tel URI asks the system to dial at once; FLAG_ACTIVITY_NEW_TASK lets
		// startActivity work when the context is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public void dialNative(String number, boolean isCallback) {
		mPushedToCell = !isCallback;
		directCallToNativeDialer(mContext, number);
	}

	@Override
	public void callBack(String number) {
		dialNative(number, true);
	}

	@Override
	public void onNativeDialedNumber(String number) {
		// Only the last-called number changes; no call entry is made for a native call.
		mLastCalled = number;
	}

	/**
	 * The call handler is taken from the device's dialer while an emergency number is dialed; it
	 * is given back after a while.
	 */
	@Override
	public void startTimerForPriDialer() {
		// DONT_KILL_APP keeps the app running while the package manager applies the change; being
		// posted on the main handler, the task is cancelled by shutDown if it has not run yet.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ComponentName alias = new ComponentName(mContext.getPackageName(), "com.lanvino.voip.ui.MainActAlias");
				mContext.getPackageManager().setComponentEnabledSetting(alias, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
			}
		}, PRI_DIALER_DELAY_MS);
	}

	// ---- handling calls ----

	@Override
	public void incomingVoipCallAccepted(int callId) throws Throwable {
		// Every other answered call not already held is put on hold before this one is answered,
		// so only the new call stays active.
		for (CallData call : getCallListCopy()) {
			if (call.getCallId() != callId && call.getCallState() == ECallStates.STATE_CONFIRMED && !call.getOnHold())
				hold(call.getCallId());
		}
		// An answer failure is only logged; neither observers nor the caller hear of it.
		if (!mCallManager.answerCall(callId, false, false))
			Log.e(LOG_TAG, "answer failed for call " + callId);
	}

	@Override
	public void incomingVoipCallDeclined(int callId) throws Throwable {
		CallData call = mCalls.get(callId);
		// Marking the call rejected keeps it from counting as missed when its disconnect arrives.
		if (call != null)
			call.setCallRejected(true);
		// The busy hang-up is sent even when the call is not in the table.
		mCallManager.hangupCallBusy(callId);
	}

	/**
	 * Pushes the incoming call to the account's hand-off (mobile) number, or sends it to
	 * voicemail.
	 */
	@Override
	public boolean disposeIncomingCall(int callId, ECallDispositionMode mode, boolean userAction) {
		CallData call = mCalls.get(callId);
		// A call not in the table returns false without touching the stack.
		if (call == null)
			return false;
		String target = null;
		// Pushing to cell needs a non-empty hand-off number on the call's account; without one
		// nothing is sent and the pushed flag is unchanged.
		if (mode == ECallDispositionMode.pushCell) {
			Account account = getAccounts().getAccount(call.getAccountNickname());
			target = (account != null) ? account.getHandOffNumber() : null;
			if (target == null || target.length() == 0)
				return false;
			mPushedToCell = true;
		} else {
			// Any mode other than pushCell marks the call as sent to voicemail, which also keeps
			// it out of missed calls.
			call.setCallDispositionVM(true);
		}
		// Rejected only on user action, so an automatic push to the hand-off number can still be
		// logged as missed.
		call.setCallRejected(userAction);
		// The stack receives the mode as its enum ordinal, so reordering the ECallDispositionMode
		// constants changes the value sent; the target is null except for pushCell.
		return mCallManager.incomingCallDisposition(callId, mode.ordinal(), target);
	}

	@Override
	public int hangup(int callId) {
		CallData call = mCalls.get(callId);
		// The flag is set before the stack is asked, so the call's later disconnect report finds
		// it.
		if (call != null)
			call.setHangupRequested(true);
		return mCallManager.hangupCall(callId);
	}

	@Override
	public boolean hangupAll() {
		return mCallManager.hangupAllCalls();
	}

	@Override
	public boolean hold(int callId) {
		// Music on hold follows the setting as it is at each hold.
		return mCallManager.holdCall(callId, mSettingsCtrl.getBool(ESetting.PlayMusicOnHold));
	}

	@Override
	public boolean resume(int callId) {
		return mCallManager.resumeCall(callId);
	}

	/**
	 * Holds the active call and resumes the held one.
	 */
	@Override
	public void swap() {
		// Both calls are looked up before either changes, so the call just held is not picked up
		// again as the one to resume; with no held call, swap only holds the active one.
		CallData active = mCallManager.getActiveCall();
		CallData held = mCallManager.getCallOnHold();
		if (active != null)
			hold(active.getCallId());
		if (held != null)
			resume(held.getCallId());
	}

	@Override
	public void transfer(int callId, String targetUri, String displayName) {
		CallData call = mCalls.get(callId);
		// The target gets the domain of the call's account; for an unknown call it is sent
		// unchanged and nothing is recorded on a call.
		Account account = (call != null) ? getAccounts().getAccount(call.getAccountNickname()) : null;
		String uri = (account != null) ? toUri(targetUri, account) : targetUri;
		if (call != null)
			call.setmTransferUri(uri);
		mCallManager.transferCall(callId, uri);
	}

	@Override
	public void transferReplace(int callId, int replaceCallId) {
		mCallManager.transferWithReplaces(callId, replaceCallId);
	}

	/**
	 * Joins the two calls; the held one is resumed first.
	 */
	@Override
	public void conference(int callId, int confCallId) {
		CallData call = mCalls.get(callId);
		CallData confCall = mCalls.get(confCallId);
		// Both calls must be in the table, otherwise nothing happens.
		if (call == null || confCall == null)
			return;
		if (call.getOnHold())
			resume(callId);
		if (confCall.getOnHold())
			resume(confCallId);
		// Only when the stack joins the media are both calls marked and reported; on failure their
		// data stays as it was.
		if (mCallManager.connectCallMedia(callId, confCallId)) {
			call.setInConference(true);
			confCall.setInConference(true);
			fireOnCallDataUpdated(call);
			fireOnCallDataUpdated(confCall);
		}
	}

	@Override
	public void splitConference(int callId, int splitCallId) {
		// On failure neither call is changed.
		if (!mCallManager.splitConference(callId, splitCallId))
			return;
		// Both ids are handled alike; an id missing from the table is skipped.
		for (int id : new int[] { callId, splitCallId }) {
			CallData call = mCalls.get(id);
			if (call != null) {
				call.setInConference(false);
				fireOnCallDataUpdated(call);
			}
		}
	}

	@Override
	public void sendDtmf(int callId, String dtmf) {
		mCallManager.sendDtmf(callId, dtmf, EDtmfType.RFC);
	}

	/**
	 * The user is done with an ended call: with no call left the phone is idle again.
	 */
	@Override
	public void idle(int callId) {
		// The id is not consulted; while any call remains, the state is left as it is.
		if (mCalls.isEmpty())
			setState(EPhoneState.eIdle);
	}

	// ---- call list ----

	@Override
	public CallData getCall(int callId) {
		// Null for an unknown or already ended call, since ended calls leave the table.
		return mCalls.get(callId);
	}

	@Override
	public int getCallCount() {
		return mCalls.size();
	}

	@Override
	public int getOngoingCallCount() {
		// Counts calls whose local hold flag is clear, so ringing and incoming calls count, and so
		// does a call held only by the far end.
		int count = 0;
		for (CallData call : mCalls.values()) {
			if (!call.getOnHold())
				count++;
		}
		return count;
	}

	@Override
	public ArrayList<CallData> getCallListCopy() {
		// A snapshot that callers may iterate while the table changes; the CallData objects inside
		// are the same ones the table holds.
		return new ArrayList<CallData>(mCalls.values());
	}

	@Override
	public List<CallData> getCallsForAccount(String accountNickname) {
		List<CallData> result = new ArrayList<CallData>();
		for (CallData call : mCalls.values()) {
			// The nickname must not be null; calls without a nickname never match.
			if (accountNickname.equals(call.getAccountNickname()))
				result.add(call);
		}
		return result;
	}

	@Override
	public CallData getLastCall() {
		return mLastCall;
	}

	@Override
	public String getLastCalled() {
		return mLastCalled;
	}

	@Override
	public BriaError getLastError() {
		return mLastError;
	}

	@Override
	public void resetPhoneState(EPhoneState state) {
		// Unlike setState, observers are not told; the next reported change is compared with this
		// value.
		mState = state;
	}

	@Override
	public boolean isIncomingCallInProgress() {
		for (CallData call : mCalls.values()) {
			if (call.getCallState() == ECallStates.STATE_INCOMING)
				return true;
		}
		return false;
	}

	private int getNativeCallState() {
		// A missing telephony service or a denied permission reads as idle, so both native checks
		// then return false.
		try {
			TelephonyManager telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			return (telephony != null) ? telephony.getCallState() : TelephonyManager.CALL_STATE_IDLE;
		} catch (SecurityException e) {
			return TelephonyManager.CALL_STATE_IDLE;
		}
	}

	@Override
	public boolean isNativeCallInProgress() {
		return getNativeCallState() == TelephonyManager.CALL_STATE_OFFHOOK;
	}

	@Override
	public boolean isNativeCallRinging() {
		return getNativeCallState() == TelephonyManager.CALL_STATE_RINGING;
	}

	@Override
	public boolean isPushedToCell() {
		return mPushedToCell;
	}

	@Override
	public int getGenbandSpecificCallCode() {
		return 0;
	}

	// ---- audio ----

	@Override
	public void setMicrophoneMute(boolean mute) {
		// The user's choice is stored before the stack is told, and observers are notified even
		// when the value is unchanged.
		mMicrophoneMuted = mute;
		mCallManager.setMicrophoneMute(mute);
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver observer) {
				observer.onMicrophoneMuteChanged();
			}
		});
	}

	@Override
	public boolean isMicrophoneMuted() {
		return mMicrophoneMuted;
	}

	@Override
	public void changeVolume(float volume) {
		mCallManager.changeOutputVolume(volume);
	}

	@Override
	public void startCallRecording(int callId) {
		// Starting needs recording allowed in settings; stopping is passed on with no such check.
		if (mSettingsCtrl.callRecordingEnabled())
			mCallManager.startCallRecording(callId);
	}

	@Override
	public void stopCallRecording(int callId) {
		mCallManager.stopCallRecording(callId);
	}

	@Override
	public boolean isCallRecordingActive(int callId) {
		return mCallManager.isCallRecordingActive(callId);
	}

	@Override
	public boolean isCallRecordingActive() {
		return mCallManager.isCallRecordingActive();
	}

	@Override
	public boolean isCallRecordingPaused() {
		return mCallManager.isCallRecordingPaused();
	}

	@Override
	public int getCurrentMicrophoneLevelDb() {
		return mCallManager.getCurrentMicrophoneLevelDb();
	}

	@Override
	public int getCurrentSpeakerLevelDb() {
		return mCallManager.getCurrentSpeakerLevelDb();
	}

	@Override
	public boolean isAudioMediaActive(int callId) {
		return CallManager_swig.isAudioMediaActiveForCall(callId);
	}

	@Override
	public boolean isWiredHeadsetOn() {
		return getAudioManager().isWiredHeadsetOn();
	}

	@Override
	public boolean getWiredHeadsetIsPlugged() {
		return isWiredHeadsetOn();
	}

	/**
	 * Routes the call audio: the speaker, a Bluetooth headset (SCO), or the earpiece or wired
	 * headset.
	 */
	@Override
	public void setPhoneAudioOutput(EPhoneAudioOutput audioOutput) {
		AudioManager am = getAudioManager();
		boolean speaker = (audioOutput == EPhoneAudioOutput.eSpeaker);
		boolean bluetooth = (audioOutput == EPhoneAudioOutput.eBluetooth);
		// Choosing Bluetooth starts SCO and routes to it; leaving Bluetooth for any other output
		// has the sound manager undo its Bluetooth setup, and a move between two non-Bluetooth
		// outputs touches neither.
		if (bluetooth) {
			am.startBluetoothSco();
			am.setBluetoothScoOn(true);
		} else if (mAudioOutput == EPhoneAudioOutput.eBluetooth) {
			SipStackManager.getInstance().getSoundMgr().unsetAudioForCallWithBluetooth();
		}
		// The speakerphone flag is set on every call, off for everything but the speaker, and the
		// native stack is told the same value.
		am.setSpeakerphoneOn(speaker);
		SipMain_swig.NotifySpeakerphoneOn(speaker);
		// E.g. earpiece, then speaker twice, leaves previous as earpiece, since the second call
		// changes nothing.
		if (audioOutput != mAudioOutput) {
			mPreviousAudioOutput = mAudioOutput;
			mAudioOutput = audioOutput;
		}
	}

	@Override
	public EPhoneAudioOutput getPhoneAudioOutput() {
		return mAudioOutput;
	}

	@Override
	public EPhoneAudioOutput getPreviousPhoneAudioOutput() {
		return mPreviousAudioOutput;
	}

	/**
	 * Switches the speaker on, or back to the output used before it; returns whether the speaker
	 * is on.
	 */
	@Override
	public boolean toggleSpeakerphone() {
		// From the speaker it goes back to the previous output, or to the headset or earpiece if
		// that was the speaker too; from any other output it turns the speaker on, e.g. Bluetooth,
		// toggle gives speaker, toggle again gives Bluetooth.
		if (mAudioOutput == EPhoneAudioOutput.eSpeaker)
			setPhoneAudioOutput(mPreviousAudioOutput == EPhoneAudioOutput.eSpeaker ? defaultOutput() : mPreviousAudioOutput);
		else
			setPhoneAudioOutput(EPhoneAudioOutput.eSpeaker);
		return mAudioOutput == EPhoneAudioOutput.eSpeaker;
	}

	private EPhoneAudioOutput defaultOutput() {
		// Read from the audio manager at the moment of the call.
		return isWiredHeadsetOn() ? EPhoneAudioOutput.eHeadset : EPhoneAudioOutput.eEarpiece;
	}

	/**
	 * A plugged or unplugged wired headset takes over from, or gives back to, the earpiece.
	 */
	@Override
	public void checkAudioOutput() {
		// Speaker and Bluetooth are left alone; only earpiece or headset is re-chosen from whether
		// a wired headset is plugged.
		if (mAudioOutput == EPhoneAudioOutput.eEarpiece || mAudioOutput == EPhoneAudioOutput.eHeadset)
			setPhoneAudioOutput(defaultOutput());
	}

	/**
	 * Answers the user's yes to fixing a call without incoming audio: the call is held and
	 * resumed, which renegotiates its media.
	 */
	@Override
	public boolean tryToFixAudio(CallData callData, EConnType connType) {
		// The call is looked up again by id and must be up; resume is tried only when hold
		// succeeds, and true means both did.
		CallData call = mCalls.get(callData.getCallId());
		if (call == null || call.getCallState() != ECallStates.STATE_CONFIRMED)
			return false;
		return hold(call.getCallId()) && resume(call.getCallId());
	}

	@Override
	public void doNotFixAudio(EConnType connType) {
		// Kept per connection type, so the offer can still appear on other networks.
		mNoAudioFixDeclined.add(connType);
	}

	private EConnType getConnType() {
		// Without a network controller the type is None, which can be declined like any other.
		return (mController.getNetworkCtrl() != null) ? mController.getNetworkCtrl().getEvents().getConnectionStatus() : EConnType.None;
	}

	/**
	 * Offers the no-audio fix when a call that is up receives no audio, unless the user declined
	 * it on this kind of connection.
	 */
	private void checkIncomingAudio(final int callId) {
		// Runs NO_AUDIO_CHECK_DELAY_MS after the call's first confirmation and re-reads everything
		// then: the call must still be in the table, up and not held locally, the current
		// connection type not declined, the native call statistics initialised and no received
		// audio processed; any failed condition drops the check with no retry.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				final CallData call = mCalls.get(callId);
				final EConnType connType = getConnType();
				if (call == null || call.getCallState() != ECallStates.STATE_CONFIRMED || call.getOnHold()
						|| mNoAudioFixDeclined.contains(connType) || !CallManager_swig.initCallStat(callId) || mCallManager.getRxProcessed())
					return;
				// Observers get the table's call object and the connection type read at check
				// time, which tryToFixAudio and doNotFixAudio take back.
				notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
					@Override
					public void execute(IPhoneCtrlObserver observer) {
						observer.onNoAudioFix(call, connType);
					}
				});
			}
		}, NO_AUDIO_CHECK_DELAY_MS);
	}

	@Override
	public void handleVQmonAlert(final int callId, final int alert, final int severity, final String xmlAlert) {
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver observer) {
				observer.OnVQmonAlert(callId, alert, severity, xmlAlert);
			}
		});
	}

	@Override
	public String getFormattedNumber(String number, boolean isGSMNumber) {
		// Returned unchanged when null, when formatting is off in settings or when it is not a GSM
		// number; otherwise it is formatted for the device locale's country, falling back to the
		// input if that yields null.
		if (number == null || !mSettingsCtrl.getBool(ESetting.FeaturePhoneNumberFormatting) || !isGSMNumber)
			return number;
		String formatted = PhoneNumberUtils.formatNumber(number, java.util.Locale.getDefault().getCountry());
		return (formatted != null) ? formatted : number;
	}

	/**
	 * The number parsed with the device's country for numbers without a country code.
	 */
	@Override
	public PhoneNumberData getPhoneNumber(String number) {
		return PhoneNumberParser.parse(number, java.util.Locale.getDefault().getCountry());
	}

	// ---- the stack's reports (ICallStateObserver) ----

	private void setState(final EPhoneState state) {
		// Observers are notified on every call, even when the state is unchanged; callers decide
		// whether a change is worth reporting.
		mState = state;
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver observer) {
				observer.OnPhoneStateChanged(state);
			}
		});
	}

	/**
	 * The phone state that the calls left give.
	 */
	private EPhoneState stateOfCalls() {
		// Priority: any call up or held (by state or by local hold flag) gives in-call, else any
		// incoming call gives incoming, else a non-empty table means outgoing calls still ringing,
		// and an empty table is idle; e.g. one held call plus one incoming call gives in-call.
		for (CallData call : mCalls.values()) {
			if (call.getCallState() == ECallStates.STATE_CONFIRMED || call.getCallState() == ECallStates.STATE_ON_HOLD
					|| call.getOnHold())
				return EPhoneState.eInCall;
		}
		for (CallData call : mCalls.values()) {
			if (call.getCallState() == ECallStates.STATE_INCOMING)
				return EPhoneState.eIncomingVoipCall;
		}
		return mCalls.isEmpty() ? EPhoneState.eIdle : EPhoneState.eRinging;
	}

	private void fireOnCallDataUpdated(final CallData call) {
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver observer) {
				observer.OnCallDataUpdated(call);
			}
		});
	}

	@Override
	public void OnCallStateChange(ECallStates newState, CallData callData) {
		int callId = callData.getCallId();
		// call is the controller's own entry and callData the stack's report; later reports are
		// copied into the entry field by field.
		CallData call = mCalls.get(callId);
		Log.i(LOG_TAG, "call " + callId + " -> " + newState);
		switch (newState) {
		// Attempts are ignored until the stack reports the call as calling.
		case STATE_ATTEMPT_OUTCALL:
			break;
		case STATE_RESET:
			// A reset drops every entry without onCallEnded, so no missed-call notice, log record
			// or audio cleanup runs for them.
			mCalls.clear();
			setState(EPhoneState.eIdle);
			break;
		case STATE_CALLING:
		case STATE_INCOMING:
			// The first report of a call becomes the entry itself, with direction 1 for incoming
			// and 0 for outgoing; later calling or incoming reports for the same id only set its
			// state.
			if (call == null) {
				call = callData;
				call.setDirection(newState == ECallStates.STATE_INCOMING ? 1 : 0);
				// Only a new outgoing call takes the SAVP mode, while any new call clears the flag
				// so it serves a single dial.
				if (newState == ECallStates.STATE_CALLING && mDialingSavp)
					call.resetSRTPModeToSAVP();
				mDialingSavp = false;
				mCalls.put(callId, call);
			}
			call.setCallState(newState);
			if (newState == ECallStates.STATE_INCOMING) {
				// Ringing is sent back at once; the incoming state is announced only when no call
				// is up, so a second incoming call during a call leaves the state in-call, though
				// the GUI is still brought forward.
				CallManager_swig.sendRinging(callId);
				if (stateOfCalls() == EPhoneState.eIncomingVoipCall)
					setState(EPhoneState.eIncomingVoipCall);
				notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
					@Override
					public void execute(IPhoneCtrlObserver observer) {
						observer.OnBringGuiToForegroundDueToIncomingCall();
					}
				});
			} else if (stateOfCalls() != EPhoneState.eInCall) {
				// A new outgoing call sets ringing whenever no call is up, even if another call is
				// still incoming.
				setState(EPhoneState.eRinging);
			}
			break;
		case STATE_DISCONNECTED:
			// A disconnect for an id not in the table, e.g. after a reset, is ignored.
			if (call != null)
				onCallEnded(call, callData);
			break;
		default:
			// Other states for calls not in the table are ignored.
			if (call == null)
				break;
			// A media report can still carry early media after the call was answered; a call never
			// goes back from confirmed to early.
			if (newState == ECallStates.STATE_EARLY && call.getCallState() == ECallStates.STATE_CONFIRMED)
				newState = ECallStates.STATE_CONFIRMED;
			// The old state is kept so the reporting check below can tell whether this call
			// changed.
			call.setPrevCallState(call.getCallState());
			call.setCallState(newState);
			call.setStatusCode(callData.getStatusCode());
			// Codec and encryption are copied only when the report has a codec, so a report
			// without one keeps the earlier values; the local hold flag is set only for on-hold
			// without remote hold and cleared by any other state.
			if (callData.getMediaCodec() != null) {
				call.setMediaCodec(callData.getMediaCodec());
				call.setIsEncrypted(callData.getIsEncrypted());
			}
			call.setRemoteHold(callData.getRemoteHold());
			call.setOnHold(newState == ECallStates.STATE_ON_HOLD && !callData.getRemoteHold());
			// Only the first confirmation stamps the answer time and schedules the no-audio check;
			// a later one, e.g. after resume, does neither because the time is already set.
			if (newState == ECallStates.STATE_CONFIRMED && call.getCallAnswerTimestamp() == 0) {
				call.setCallAnswerTimestamp(System.currentTimeMillis());
				checkIncomingAudio(callId);
			}
			fireOnCallDataUpdated(call);
			EPhoneState state = stateOfCalls();
			// with calls in progress, a call that changed its state is reported even when the phone
			// state stays, so the screens follow a second call or a hold
			if (state != mState || state == EPhoneState.eInCall && newState != call.getPrevCallState())
				setState(state);
			break;
		}
	}

	private void onCallEnded(final CallData call, CallData report) {
		// The stack's final status and the disconnect time are stored before the entry leaves the
		// table and becomes the last call.
		call.setStatusCode(report.getStatusCode());
		call.setStatusText(report.getStatusText());
		call.setCallState(ECallStates.STATE_DISCONNECTED);
		call.setCallDisconnectTimestamp(System.currentTimeMillis());
		mCalls.remove(call.getCallId());
		mLastCall = call;
		// Missed means incoming, never answered, not rejected and not sent to voicemail; e.g. a
		// call the caller abandons while it rings is missed, one the user declined is not.
		boolean missed = call.getDirection() == 1 && call.getCallAnswerTimestamp() == 0 && !call.getCallRejected()
				&& !call.isCallDispositionVM();
		if (missed) {
			notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
				@Override
				public void execute(IPhoneCtrlObserver observer) {
					observer.OnMissedCall();
				}
			});
		}
		// A call with log suppression gets no log record, though a missed-call notice still goes
		// out.
		if (!call.isSuppressLog()) {
			final ICommLog log = createCommLog(call, missed);
			notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
				@Override
				public void execute(IPhoneCtrlObserver observer) {
					observer.OnNewCommLog(log);
				}
			});
		}
		// The ended state is sent first so screens can show the ending; with calls left, the state
		// those calls give follows at once.
		setState(EPhoneState.eCallEnded);
		if (mCalls.isEmpty()) {
			// With no call left the sound device is released, and a speaker or Bluetooth route
			// falls back to the headset or earpiece.
			SipStackManager.getInstance().getSoundMgr().setNoDevice();
			if (mAudioOutput == EPhoneAudioOutput.eSpeaker || mAudioOutput == EPhoneAudioOutput.eBluetooth)
				setPhoneAudioOutput(defaultOutput());
		} else {
			setState(stateOfCalls());
		}
	}

	/**
	 * The call log record of an ended call.
	 */
	private ICommLog createCommLog(CallData call, boolean missed) {
		// Direction 1 means incoming throughout this class.
		boolean incoming = call.getDirection() == 1;
		CommLog log = new CommLog();
		log.setOrigCallId(call.getCallId());
		log.setDirection(call.getDirection());
		log.setCallStatus(missed ? ICommLog.ECallStatus.CALL_STATUS_MISSED : incoming ? ICommLog.ECallStatus.CALL_STATUS_IN : ICommLog.ECallStatus.CALL_STATUS_OUT);
		log.setCallFilterType(missed ? LocalCommLogController.ECallLogFilterType.eMissed
				: incoming ? LocalCommLogController.ECallLogFilterType.eIn : LocalCommLogController.ECallLogFilterType.eOut);
		log.setStatus(call.getStatusCode());
		log.setRemoteExtension(call.getRemoteUser());
		log.setRemoteDomain(call.getRemoteDomain());
		log.setRemoteName(call.getRemoteSipDisplayName());
		log.setDisplayName(call.getRemoteDisplayName());
		log.setContactID(-1);
		log.setForwardTo(call.getForwardTo());
		// The log time is the call start, not its answer.
		log.setTime(new Date(call.getCallStartTimestamp()));
		long answered = call.getCallAnswerTimestamp();
		// Whole seconds from answer to disconnect, 0 if never answered; e.g. answered at 10,000 ms
		// and ended at 75,500 ms gives 65.
		log.setCallDuration(answered > 0 ? (call.getCallDisconnectTimestamp() - answered) / 1000 : 0);
		log.setAccountNickname(call.getAccountNickname());
		// Account user name and domain are filled only when the nickname still matches an account.
		Account account = getAccounts().getAccount(call.getAccountNickname());
		if (account != null) {
			log.setAccountUsername(account.getUserName());
			log.setAccountDomain(account.getDomain());
		}
		log.setEnterpriseCall(call.isEnterpriseCall());
		return log;
	}

	@Override
	public void OnCallVideoStateChange(CallData.EVideoState videoState, CallData callData) {
		// Observers get the controller's own entry when the call is known, else the stack's report
		// as given; the video state argument itself is not passed on.
		final CallData call = mCalls.containsKey(callData.getCallId()) ? mCalls.get(callData.getCallId()) : callData;
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver observer) {
				observer.OnCallVideoStateChanged(call);
			}
		});
	}

	@Override
	public void OnIncomingDtmf(int callId, int dtmf) {
		// The digit is only logged, as a character; no observer hears of it.
		Log.i(LOG_TAG, "incoming DTMF " + (char) dtmf + " on call " + callId);
	}

	@Override
	public void OnTransferStatus(int callId, int statusCode) {
		// Transfer status for a call not in the table is dropped.
		CallData call = mCalls.get(callId);
		if (call != null) {
			call.setTransferStatus(statusCode);
			fireOnCallDataUpdated(call);
		}
	}

	@Override
	public void displayMessage(final String message) {
		notifyObserver(new INotificationAction<IPhoneCtrlObserver>() {
			@Override
			public void execute(IPhoneCtrlObserver observer) {
				observer.OnDisplayMessage(message);
			}
		});
	}
}
