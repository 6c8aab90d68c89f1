/*
 * Checks the phone controller over a hub with one registered account, Work, and an in-process SIP
 * server. Recorder listens to both the phone and accounts controllers, writing selected callbacks
 * as strings and keeping the call data of no-audio callbacks apart. Tests place calls through the
 * controller's events interface and drive the far end through SipServer. They idle the hub or
 * advance the main looper so events are handled before asserting.
 */
package com.lanvino.common.controller.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.CallManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.testsupport.Hub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import sipstack.SipServer;

@RunWith(RobolectricTestRunner.class)
public class PhoneControllerTest {
	private Context mContext;
	private Hub mHub;
	private IPhoneCtrlEvents mPhone;
	private final Recorder mRecorder = new Recorder();

	/**
	 * What the phone controller tells its observers, one line per event.
	 */
	private static class Recorder implements IPhoneCtrlObserver, IAccountsCtrlObserver {
		/**
		 * Only the callbacks that write here are checked; the rest are empty.
		 */
		final List<String> events = new ArrayList<String>();
		/**
		 * Call data of each onNoAudioFix callback, one entry per offer.
		 */
		final List<CallData> noAudio = new ArrayList<CallData>();

		public void OnDisplayMessage(String message) { events.add("message " + message); }
		public void OnDisplayMessage(String message, ICallStateObserver.EMessageFormatHint formatHint) { }
		public void OnPhoneStateChanged(IPhoneCtrlEvents.EPhoneState phoneState) { events.add(phoneState.name()); }
		public void OnCallVideoStateChanged(CallData callData) { }
		public void OnPktLossInfo(int pktLoss) { }
		public void OnPoorNetworkQuality(boolean isPoor) { }
		public void OnNewCommLog(ICommLog log) { events.add("log " + log.getCallStatus()); }
		public void OnMissedCall() { events.add("missed"); }
		public void OnGoodQualityProven() { }
		public void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType connType) { noAudio.add(callData); }
		public void OnPowerManagerActivate() { }
		public void OnPowerManagerDeactivate() { }
		public void OnKeyguardEnable() { }
		public void OnKeyguardDisable() { }
		public void OnBringGuiToForegroundDueToIncomingCall() { events.add("foreground"); }
		public void OnManualHandoff(boolean isActive) { }
		public void OnWiredHeadsetStateChanged(boolean attached) { }
		public void OnCallDataUpdated(CallData callData) { }
		public void OnNativeCallTerminated() { }
		public void OnVQmonAlert(int tsmCallId, int alert, int severity, String xmlAlert) { }
		public void OnVQmonServerPostFinished(boolean result, Exception e) { }
		public void onAudioStreamChanged(int newStreamId) { }
		public void onMicrophoneMuteChanged() { events.add("mute"); }
		public void onAccountStatusChanged(Account account, EAccountStatus status, int errorCode, String errorMessage) { }
		public void onPrimaryAccountChanged(Account account) { }
		public void onAccountChangedDeletedOrAdded(Account account) { }
		public void onAccountVMNumberChanged(VoiceMail voiceMail) { events.add("vm " + voiceMail.getNewMessageCount()); }
		public void onVpnConnectionFailed(int errorCode, String errorMessage) { }
		public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) { }
	}

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		mHub = new Hub(mContext);
		mHub.registeredAccount("Work", "alice");
		mPhone = mHub.controller.getPhoneCtrl().getEvents();
		mHub.controller.getPhoneCtrl().getObservable().attachObserver(mRecorder);
		// Attached to the accounts controller as well, so voicemail count changes arrive as "vm
		// N".
		mHub.controller.getAccountsCtrl().getObservable().attachObserver(mRecorder);
	}

	@After
	public void tearDown() throws Throwable {
		mHub.controller.shutDown();
	}

	private CallData onlyCall() {
		assertEquals(1, mPhone.getCallCount());
		return mPhone.getCallListCopy().get(0);
	}

	/** Places a call to user and has the far end answer it; returns its id. */
	private int connectedCall(String user) {
		assertTrue(mPhone.call(user, "Work"));
		Hub.idle();
		// Stays -1 if no remote URI contains user; with several matches the last one wins.
		int callId = -1;
		for (CallData call : mPhone.getCallListCopy())
			if (call.getRemoteUri().contains(user))
				callId = call.getCallId();
		// The far end answers only after the idle above has processed the outgoing call.
		SipServer.answer(callId);
		Hub.idle();
		return callId;
	}

	@Test
	public void srtpCallRefusedByTheFarEndIsRedialedWithPlainRtp() {
		Account work = mHub.accounts.getAccount("Work").clone();
		work.setEncryptAudio(EEncryptAudio.Optional);
		mHub.accounts.changeAccount(work, true);
		Hub.idle();
		// Optional encryption first offers SRTP; the server is told to refuse SRTP from bob.
		SipServer.refuseSrtp("bob@127.0.0.1");

		assertTrue(mPhone.call("bob", "Work"));
		Hub.idle();

		// After the refusal exactly one call remains, in early state, and the server sees it
		// without SRTP.
		CallData redialed = onlyCall();
		assertEquals(ECallStates.STATE_EARLY, redialed.getCallState());
		assertFalse(SipServer.call(redialed.getCallId()).srtp);
	}

	@Test
	public void anIncomingCallsEscapedUserIsShownUnescaped() {
		// The %20 in the user part decodes to a space, so the user shows as "john doe".
		SipServer.incomingCall("sip:john%20doe@127.0.0.1", "Work");
		Hub.idle();
		assertEquals("john doe", onlyCall().getRemoteUser());
	}

	@Test
	public void callThatCannotBePlacedLeavesAnError() {
		// An unknown account name fails and sets a last error; after Work is disabled a call fails
		// too and none is left.
		assertFalse(mPhone.call("bob", "Nobody"));
		assertNotNull(mPhone.getLastError());
		mHub.accounts.disableAccount(mHub.accounts.getAccount("Work"));
		Hub.idle();
		assertFalse(mPhone.call("bob", "Work"));
		assertEquals(0, mPhone.getCallCount());
	}

	@Test
	public void holdResumeMuteDtmfAndSpeaker() {
		int callId = connectedCall("bob");

		assertTrue(mPhone.hold(callId));
		Hub.idle();
		assertTrue(mPhone.getCall(callId).getOnHold());
		assertTrue(mPhone.resume(callId));
		Hub.idle();
		assertFalse(mPhone.getCall(callId).getOnHold());

		mPhone.setMicrophoneMute(true);
		assertTrue(mPhone.isMicrophoneMuted());
		assertTrue(mRecorder.events.contains("mute"));
		// the mute survives the stack re-opening the audio device on resume
		mPhone.hold(callId);
		Hub.idle();
		mPhone.resume(callId);
		Hub.idle();
		assertTrue(CallManager.getInstance().isMicrophoneMuted());

		mPhone.sendDtmf(callId, "5");
		assertEquals("5", SipServer.dtmfReceived(callId));

		AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// toggleSpeakerphone returns the new state: true turns the speaker on, false returns
		// output to the earpiece.
		assertTrue(mPhone.toggleSpeakerphone());
		assertTrue(audio.isSpeakerphoneOn());
		assertFalse(mPhone.toggleSpeakerphone());
		assertEquals(EPhoneAudioOutput.eEarpiece, mPhone.getPhoneAudioOutput());
		assertFalse(audio.isSpeakerphoneOn());
	}

	@Test
	public void callsAreTransferredBlindOrAttended() {
		int blind = connectedCall("bob");
		// A blind transfer ends the local call, leaving none.
		mPhone.transfer(blind, "dave", "Dave");
		Hub.idle();
		assertEquals(0, mPhone.getCallCount());

		int first = connectedCall("bob");
		mPhone.hold(first);
		int second = connectedCall("carol");
		assertEquals(2, mPhone.getCallCount());
		// The attended transfer joins the held first call to the second, and both local calls end.
		mPhone.transferReplace(first, second);
		Hub.idle();
		assertEquals(0, mPhone.getCallCount());
	}

	@Test
	public void twoCallsJoinAConferenceAndSplit() {
		int first = connectedCall("bob");
		mPhone.hold(first);
		int second = connectedCall("carol");
		Hub.idle();
		// With the first call held only the second counts as ongoing; once conferenced both do.
		assertEquals(1, mPhone.getOngoingCallCount());

		mPhone.conference(first, second);
		Hub.idle();
		assertTrue(mPhone.getCall(first).getInConference());
		assertTrue(mPhone.getCall(second).getInConference());
		assertEquals(2, mPhone.getOngoingCallCount());

		// Checked without idling, so the split takes effect before the call returns.
		mPhone.splitConference(first, second);
		assertFalse(mPhone.getCall(first).getInConference());
	}

	@Test
	public void callIsRecordedWhenRecordingIsOn() {
		int callId = connectedCall("bob");
		mPhone.startCallRecording(callId);
		// Recording does not start while CallRecordingEnabled is off.
		assertFalse(mPhone.isCallRecordingActive(callId));

		mHub.settings.set(ESetting.CallRecordingEnabled, true);
		mPhone.startCallRecording(callId);
		assertTrue(mPhone.isCallRecordingActive(callId));
		mPhone.stopCallRecording(callId);
		assertFalse(mPhone.isCallRecordingActive(callId));
	}

	@Test
	public void callWithoutIncomingAudioOffersTheFixOnce() {
		int callId = connectedCall("bob");
		// Silencing the far end and advancing the looper by the check delay produces one no-audio
		// offer.
		SipServer.silence(callId, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PhoneController.NO_AUDIO_CHECK_DELAY_MS));
		assertEquals(1, mRecorder.noAudio.size());

		assertTrue(mPhone.tryToFixAudio(mRecorder.noAudio.get(0), INetworkCtrlObserver.EConnType.None));
		// Declining the fix for connection type None stops further offers: a second silent call
		// adds none, keeping the count at 1.
		mPhone.doNotFixAudio(INetworkCtrlObserver.EConnType.None);
		int other = connectedCall("carol");
		SipServer.silence(other, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PhoneController.NO_AUDIO_CHECK_DELAY_MS));
		assertEquals(1, mRecorder.noAudio.size());
	}

	@Test
	public void voipOverMobileDataWithoutWifiFollowsTheAllowVoipRules() {
		ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No Wi-Fi and a connected mobile network, so any call would go over cell data.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		mHub.settings.set(ESetting.FeatureGenband, true);
		// With the feature flag on and AllowVoipCalls false, the call over mobile data is refused
		// and no call is created.
		mHub.settings.set(ESetting.AllowVoipCalls, false);
		assertFalse(mPhone.call("bob", "Work"));
		assertEquals(0, mPhone.getCallCount());

		// the account from the generic template allows VoIP on cell data
		mHub.settings.set(ESetting.AllowVoipCalls, true);
		assertTrue(mHub.accounts.getPrimaryAccount().getAllow3gCallAcc());
		assertTrue(mPhone.call("bob", "Work"));
	}
}
