/*
 * Built with the controller, this class takes the settings actions and the shared database helper,
 * then attaches itself to the phone and accounts observables, which is what drives its two
 * recording callbacks. Each recording path checks FeatureAnalytics at the moment of the event.
 * Events go straight to the database counters, and failed registrations raise a per-account
 * counter. An ended call becomes one row built from its comm log, enriched from the phone
 * controller's last call when the ids match. The remaining observer methods record nothing.
 */
package com.lanvino.common.controller.analytics.generic;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.analytics.AnalyticsData;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlActions;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDO;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDatabaseHelper;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;

/**
 * Records the analytics data to the analytics database while the setting FeatureAnalytics is on:
 * each event as a counter under its name, each account's failed registrations, and each ended
 * call with its account, times, direction, result, codec and the per-call flags of
 * CallData.AnalyticsData.
 */
public class GenericAnalyticsController implements IAnalyticsCtrlActions, IPhoneCtrlObserver, IAccountsCtrlObserver {
	private final IController mController;
	private final ISettingsCtrlActions mSettingsCtrl;
	private final AnalyticsDatabaseHelper mDb;

	public GenericAnalyticsController(IController controller) {
		mController = controller;
		mSettingsCtrl = controller.getSettingsCtrl().getEvents();
		mDb = AnalyticsDatabaseHelper.getInstance(controller);
		// From here on, phone and accounts events arrive, including OnNewCommLog and
		// onAccountStatusChanged.
		controller.getPhoneCtrl().getObservable().attachObserver(this);
		controller.getAccountsCtrl().getObservable().attachObserver(this);
	}

	/**
	 * Read on every event rather than cached, so turning the setting off stops recording at once.
	 */
	private boolean isOn() {
		return mSettingsCtrl.getBool(ESetting.FeatureAnalytics);
	}

	/**
	 * Accounts are keyed by id, not nickname: id 7 gives "acc_7".
	 */
	private static String accountNick(Account account) {
		return "acc_" + account.getId();
	}

	@Override
	public void collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents evt) {
		// EAnalyticsEvent_None is never counted. Any other event raises the counter named after
		// its constant, e.g. "EAnalyticsEvent_SendSMS".
		if (isOn() && evt != AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_None)
			mDb.incMiscDataValue(evt.name());
	}

	@Override
	public void collectAnalyticsData(AnalyticsData data) {
		// Delegates to the event overload, so the same setting check and None filter apply;
		// nothing else from data is recorded.
		collectAnalyticsData(data.getAnalyticsEvent());
	}

	@Override
	public void onAccountStatusChanged(Account account, EAccountStatus newAccountStatus, int errorCode, String errorMessage) {
		// Any status other than RegistrationFailed, and any status while analytics is off, returns
		// here.
		if (!isOn() || newAccountStatus != EAccountStatus.RegistrationFailed)
			return;
		// The account record and its failed-registration count use the same acc_ key and user
		// name.
		mDb.insertUserAccount(accountNick(account), account.getUserName());
		mDb.incAccountFailedRegs(accountNick(account), account.getUserName());
	}

	@Override
	public void OnNewCommLog(ICommLog commLog) {
		// The lookup runs before the setting check. A log whose nickname matches no account
		// produces no row.
		Account account = mController.getAccountsCtrl().getEvents().getAccount(commLog.getAccountNickname());
		if (!isOn() || account == null)
			return;
		AnalyticsDO call = new AnalyticsDO();
		call.setValue("accountId", accountNick(account));
		call.setValue("userName", account.getUserName());
		call.setValue("callId", commLog.getOrigCallId());
		call.setValue("callStart", commLog.getTime().getTime());
		call.setValue("callDuration", commLog.getCallDuration());
		// Direction 1 counts as incoming; any other value counts as outgoing.
		call.setValue("incoming", commLog.getDirection() == 1);
		// A call counts as recorded when its log names a recording file.
		call.setValue("recordedCall", commLog.getRecordingFile() != null);
		// The connection status is read when the log arrives, not as it was during the call.
		call.setValue("dataNetworkType", mController.getNetworkCtrl().getEvents().getConnectionStatus());
		CallData data = mController.getPhoneCtrl().getEvents().getLastCall();
		// Details are added only when the last call has the log's call id. Otherwise the row holds
		// only the log fields, with no success, codec or flag values.
		if (data != null && data.getCallId() == commLog.getOrigCallId()) {
			// Success means a nonzero answer timestamp.
			boolean successful = data.getCallAnswerTimestamp() != 0;
			call.setValue("callSuccessful", successful);
			// Only outgoing failures get a reason, made of status code and text joined by a space:
			// 486 and "Busy Here" give "486 Busy Here".
			if (!successful && commLog.getDirection() != 1)
				call.setValue("failedDialedCallReason", data.getStatusCode() + " " + data.getStatusText());
			// Both codec fields take the same media codec value.
			call.setValue("audioInCodec", data.getMediaCodec());
			call.setValue("audioOutCodec", data.getMediaCodec());
			call.setValue("localConference", data.getAnalyticsData().isWasInConference());
			call.setValue("oneWayAudio", data.getAnalyticsData().isOneWayAudio());
			call.setValue("networkIpChange", data.getAnalyticsData().isNetworkAddressChanged());
		}
		// The row is written whether or not the last-call details matched.
		mDb.insertCall(call);
	}

	/**
	 * From here to the end, the callbacks only satisfy the observer interfaces and record nothing.
	 */
	@Override
	public void onPrimaryAccountChanged(Account account) { }

	@Override
	public void onAccountChangedDeletedOrAdded(Account account) { }

	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail) { }

	@Override
	public void onVpnConnectionFailed(int errorCode, String errorMessage) { }

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrlBase) { }

	@Override
	public void OnDisplayMessage(String message) { }

	@Override
	public void OnDisplayMessage(String message, ICallStateObserver.EMessageFormatHint messageFormatHint) { }

	@Override
	public void OnPhoneStateChanged(IPhoneCtrlEvents.EPhoneState newState) { }

	@Override
	public void OnCallVideoStateChanged(CallData callData) { }

	@Override
	public void OnPktLossInfo(int lossPercent) { }

	@Override
	public void OnMissedCall() { }

	@Override
	public void OnGoodQualityProven() { }

	@Override
	public void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType prevConnType) { }

	@Override
	public void OnPowerManagerActivate() { }

	@Override
	public void OnPowerManagerDeactivate() { }

	@Override
	public void OnKeyguardEnable() { }

	@Override
	public void OnKeyguardDisable() { }

	@Override
	public void OnBringGuiToForegroundDueToIncomingCall() { }

	@Override
	public void OnManualHandoff(boolean bAccepted) { }

	@Override
	public void OnWiredHeadsetStateChanged(boolean bPlugged) { }

	@Override
	public void OnPoorNetworkQuality(boolean bPoorQuality) { }

	@Override
	public void OnCallDataUpdated(CallData callData) { }

	@Override
	public void OnNativeCallTerminated() { }

	@Override
	public void OnVQmonAlert(int alert, int severity, int code, String message) { }

	@Override
	public void OnVQmonServerPostFinished(boolean success, Exception e) { }

	@Override
	public void onAudioStreamChanged(int newStream) { }

	@Override
	public void onMicrophoneMuteChanged() { }
}
