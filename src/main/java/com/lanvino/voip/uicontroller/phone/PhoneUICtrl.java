/*
 * Connects the core phone controller to the UI layer. It listens to phone, network, connectivity,
 * accounts UI and settings events, keeps its own UI phone state in mState, and hands events on to
 * IPhoneUIObserver instances through notifyObserver. Most call actions pass straight to
 * mPhoneController. Confirm-dialing, call grabbing, push to VoIP or cell, and meet-me conference
 * first check settings, account status and connection type. OnPhoneStateChanged turns the core
 * state into a UI state and adjusts it so the video call view survives an incoming call in
 * between. The constructor attaches the phone, network, connectivity, settings and accounts UI
 * observers, and onUiCtrlShutDown detaches the same five, so the two lists must be kept in step.
 */
package com.lanvino.voip.uicontroller.phone;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver.EDataConType;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver.EServiceState;
import com.lanvino.common.connectivity.IConnectivityEvents.ECellType;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsCtrl;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents.EPhoneState;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.observers.ICallStateObserver.EMessageFormatHint;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.CallData.EVideoEvent;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.uicontroller.EActivityState;
import com.lanvino.voip.uicontroller.IUIBaseType.Phone;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents.EPhoneUIState;
import com.lanvino.voip.uicontroller.provisioning.ProvisioningUiCtrl;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage.EStatusMsgCategory;
import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDStateListener;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Observes several core controllers and, through SpecUICtrl, is itself observable by
 * IPhoneUIObserver. getUICtrlEvents returns the instance itself, so UI code calls the
 * IPhoneUIEvents methods below directly on this object.
 */
public class PhoneUICtrl extends SpecUICtrl<IPhoneUIObserver, IPhoneUIEvents, EPhoneUIState> implements
	IConnectivityCtrlObserver, INetworkCtrlObserver, IPhoneCtrlObserver, Phone, IAccountsUiCtrlObserver, IPhoneUIEvents, ISettingsUiObserver, GDStateListener
{
	private static final String THIS_FILE = "PhoneUICtrl";
		
	private IUIController mUiCtrl; 
	private Context mContext;
	private IPhoneCtrlEvents mPhoneController;
	private ISettingsUiCtrlActions mSettingsUiCtrl;
	private WakeLock mWakeLockDim;
	private KeyguardManager mKeyguardManager;
	private KeyguardLock mKeyguardLock;
	private IController mController;
	/**
	 * Set to true only by OnKeyguardDisable, and only while the keyguard is in restricted input
	 * mode. OnKeyguardEnable acts only while it is true, and nothing in this class sets it back to
	 * false.
	 */
	private boolean mManageKeyguard = false;
	/**
	 * Edge-trigger flag for the poor-network indicator, so observers hear once per change rather
	 * than once per report. It is reset when the UI state becomes eCallEnded, eInCall or
	 * eInCallVideo, and can also be set from outside through setPoorNetworkIndicatorFlag.
	 */
	private boolean mPoorNetworkIndicatorShown = false;
	private IAccountsCtrlActions mAccountCtrl;
	/**
	 * True from the moment pushToVoIP hands a grab URI to grabCall. It stays true even if grabCall
	 * reports failure, and is cleared only when the UI state reaches eCallEnded or when
	 * callGrabber starts.
	 */
	private boolean mPushedToVoIP = false;
	/**
	 * Only stored here and read back through its getter; this class takes no action on it.
	 */
	private boolean mbDestroyMainActIfUserMissesCall = false;
	
	/**
	 * Together with videoCallId, remembers that a video call was interrupted by an incoming call,
	 * so OnPhoneStateChanged can switch back to eInCallVideo once that call is confirmed again.
	 * videoCallId holds -1 whenever nothing is remembered.
	 */
	private boolean restoreIncallVideoState = false;
	private int videoCallId = -1;
	
	public 
	PhoneUICtrl(IUIController aUICtrl, IController aController)
	{
		Log.d("PhoneUICtrl", "PhoneUICtrl Constructor");
		mController = aController;
		mUiCtrl = aUICtrl;
		mContext = mUiCtrl.getContext();
		// The events interface is cast to IPhoneCtrlEvents once and cached here; almost every call
		// action below goes through this reference.
		mPhoneController = (IPhoneCtrlEvents) aController.getPhoneCtrl().getEvents();
		// These three subscriptions, plus the settings and accounts UI ones below, are undone one
		// for one in onUiCtrlShutDown. Any subscription added here needs a matching detach there.
		mController.getPhoneCtrl().getObservable().attachObserver(this);
		mController.getNetworkCtrl().getObservable().attachObserver(this);
		mController.getNetworkCtrl().getEvents().getConnectivityCtrl().getObservable().attachObserver(this);
		
		mSettingsUiCtrl = mUiCtrl.getSettingsUICBase().getUICtrlEvents();
		// Only the CallSettings group is subscribed, and onSettingsChanged is empty. Settings are
		// read on demand through getBool and getStr at the moment each method needs them.
		mSettingsUiCtrl.attachObserver(this, new ESettingGroup[]{ESettingGroup.CallSettings});
		
		// mState is not declared in this class, so it comes from the SpecUICtrl superclass. It
		// starts as idle before any core event arrives.
		mState = EPhoneUIState.eIdle;
		Log.d("PhoneUICtrl", "PhoneUICtrl Constructor calling setTBC");
		
		
		// The field is still null at this point in the constructor, so the keyguard manager is
		// always fetched and a named KeyguardLock is created here. The keyguard methods below test
		// the lock for null before acting.
		if(mKeyguardManager == null)
		{
			mKeyguardManager = (KeyguardManager)mContext.getSystemService(Context.KEYGUARD_SERVICE);
			mKeyguardLock = mKeyguardManager.newKeyguardLock("com.lanvino.voip.uicontroller.phone.inCallKeyguard");
		}
		Log.d("PhoneUICtrl", "PhoneUICtrl Constructor complete");
		
		// This cached accounts interface is used by getAccount and dialCSNumber. Several other
		// methods fetch the same interface fresh from mController instead.
		mAccountCtrl = mController.getAccountsCtrl().getEvents();
		mUiCtrl.getAccountsUICBase().getObservable().attachObserver(this);
	    
		// The instance registers as the GDAndroid state listener only when the Utils build check
		// passes. Otherwise onAuthorized, onLocked and onWiped are never hooked up by this
		// constructor.
		if(!Utils.isGoodDynamicsBuild()){
			return;
		}
	    GDAndroid.getInstance().setGDStateListener(this);
	}		
	
	/**
	 * Returns this instance, because the class implements IPhoneUIEvents itself.
	 */
	public IPhoneUIEvents getUICtrlEvents() {
		return this;
	}


	/**
	 * Detaches from the same five observables the constructor attached to, clears mSettingsUiCtrl,
	 * and then sends onPhoneUIShutdown to observers. Methods that read settings through
	 * mSettingsUiCtrl must not be called after this.
	 */
	@Override
	public void onUiCtrlShutDown() {
		Log.d("PhoneUICtrl", "onUiShutdown()");
		
		mUiCtrl.getAccountsUICBase().getObservable().detachObserver(this);
		mController.getPhoneCtrl().getObservable().detachObserver(this);
		mController.getNetworkCtrl().getObservable().detachObserver(this);
		mController.getNetworkCtrl().getEvents().getConnectivityCtrl().getObservable().detachObserver(this);
		mSettingsUiCtrl.detachObserver(this);
		mSettingsUiCtrl = null;
		
		fireOnShutdown();
		
	}

	
	/**
	 * Only logs; subscriptions are removed in onUiCtrlShutDown, not here.
	 */
	@Override
	public void onRCShuttingDown(
			IRealCtrlBase<? extends IRealCtrlObserver, ?> aSpecUI) {
		Log.d("PhoneUICtrl", "onRCShuttingDown()");
		
	}

	/**
	 * Sends a core phone message to the status bar as a normal status message in the phone
	 * category. The message is dropped without notice if the status bar controller has no events
	 * object.
	 */
	@Override
	public void OnDisplayMessage(String aMsg) {
		IStBarUICtrlEvents ev = mUiCtrl.getStatusBarUICBase().getUICtrlEvents();
		if(ev != null) ev.sendNewStatusMsg(aMsg, EStatusMsgCategory.PHONE_CATEGORY);
		
	}

	/**
	 * A toast hint becomes a status message and a dialog hint becomes an error message. Any other
	 * hint value falls through the switch, and nothing is shown.
	 */
	@Override
	public void OnDisplayMessage(String aMsg, EMessageFormatHint aMsgHint) {
		IStBarUICtrlEvents ev = mUiCtrl.getStatusBarUICBase().getUICtrlEvents();
		if(ev == null) return;
		
		switch(aMsgHint)
		{
		case MSG_FORM_TOAST:
			ev.sendNewStatusMsg(aMsg, EStatusMsgCategory.PHONE_CATEGORY);
			break;
		case MSG_FORM_DIALOG:
			ev.sendNewErrorMsg(aMsg, EStatusMsgCategory.PHONE_CATEGORY);
			break;
		}
	}

	
	/**
	 * Maps five core EPhoneState values one to one onto EPhoneUIState. For any other core state
	 * eUIState stays null, and null is returned to the caller.
	 */
	private EPhoneUIState mapStateToUiState(EPhoneState eNewState) {
		EPhoneUIState eUIState = null;
		 switch(eNewState)
			{
			case eIdle:
				eUIState = EPhoneUIState.eIdle;
				break;
			case eInCall:
				eUIState = EPhoneUIState.eInCall;
				break;
			case eIncomingVoipCall:
				eUIState = EPhoneUIState.eIncomingVoipCall;
				break;
			case eRinging:
				eUIState = EPhoneUIState.eRinging;
				break;
			case eCallEnded:
				eUIState = EPhoneUIState.eCallEnded;
				break;
			default:
				
			}
		
		return eUIState;
	}

	/**
	 * Main entry for core phone state changes. It keeps the previous UI state, maps the new one,
	 * finds a confirmed call, applies the video-restore rules, notifies observers, clears flags,
	 * and may then run regeventLogout.
	 */
	@Override
	public void OnPhoneStateChanged(final EPhoneState eNewState) {
		
		EPhoneUIState eCurrentState = mState;
		
		// The mapping runs only when the reported state differs from the phone state behind
		// mState. This keeps a UI-only state set by showVideoInCall or showAddInCall when the core
		// repeats the state it already stands for.
		if(mState.getPhoneState() != eNewState) mState = mapStateToUiState(eNewState);
		// just restore incoming call video state to proper value
		// when video call is now in hold. Fix in transfer stage
		int current_callId = -1;
		// If several calls are confirmed, the last one in list order wins; -1 means no call is
		// confirmed.
		for(CallData cd : getCallListCopy()){
			if(cd.getCallState() == ECallStates.STATE_CONFIRMED){
				current_callId = cd.getCallId();
			}
		}
		
		/* 
		 * Restore incoming call video state, when video call is now in hold. Fix in transfer stage.
		 */
		if( eCurrentState == EPhoneUIState.eInCallVideo && mState == EPhoneUIState.eIncomingVoipCall){
			if(current_callId != -1){
				restoreIncallVideoState = true;
				videoCallId = current_callId; 
			}
		}else if(mState == EPhoneUIState.eInCall && restoreIncallVideoState){
			// If a different call is the confirmed one, the remembered id is kept and the state
			// stays eInCall.
			if(current_callId != -1 && current_callId == videoCallId){
				mState = EPhoneUIState.eInCallVideo;
				restoreIncallVideoState = false;
				videoCallId = -1;
			}
		} 
		// Observers are notified at this point. The two-call video check further down can change
		// mState afterwards without a second notification, so observers may see eCallEnded while
		// mState ends up as eInCallVideo.
		fireOnPhoneStateChanged(mState);

		// Clearing the flag lets the next poor-quality report show the indicator again.
		if(mState == EPhoneUIState.eCallEnded || mState == EPhoneUIState.eInCall || mState == EPhoneUIState.eInCallVideo) mPoorNetworkIndicatorShown = false;
		if(mState == EPhoneUIState.eCallEnded) mPushedToVoIP = false;
		
		/*
		 * When one of two calls ends during a video call, keep the video
		 * state if the remaining call is not on hold.
		 */
		if(eCurrentState == EPhoneUIState.eInCallVideo && mState == EPhoneUIState.eCallEnded){
			ArrayList<CallData> calls = getCallListCopy();
			if(calls.size() == 2){	
				CallData one_call = (calls.get(0).getCallState() == ECallStates.STATE_DISCONNECTED) ? calls.get(0) : calls.get(1);
				CallData other_call = (calls.get(0).getCallState() == ECallStates.STATE_DISCONNECTED) ? calls.get(1) : calls.get(0);
				if(other_call.getOnHold() == false){
					mState = EPhoneUIState.eInCallVideo;
				}
			}
		}
		
		// handle Incoming call Syncup
		if (mState == EPhoneUIState.eCallEnded) {
			regeventLogout();
		}
	}

	@Override
	public EPhoneUIState getPhoneUIState() {
		return mState;
	}

	/**
	 * Changes the UI state according to the call's last video event, then forwards the event.
	 * IncomingVideo shows video unless it is already shown, and VideoStopped removes it only from
	 * eInCallVideo. The show and remove helpers do not notify observers; they see the new state
	 * through getPhoneUIState when this event arrives.
	 */
	@Override
	public void OnCallVideoStateChanged(CallData aCallData) {
		
		Log.d(THIS_FILE, "OnCallVideoStateChanged old event = " + aCallData.getVideoData().getLastEvent() + " mState = " + mState);
		if (aCallData.getVideoData().getLastEvent() == EVideoEvent.IncomingVideo) {
			if(mState != EPhoneUIState.eInCallVideo)
			{
				showVideoInCall();
			}
		}
		else if (aCallData.getVideoData().getLastEvent() == EVideoEvent.VideoStopped) {
			if(mState == EPhoneUIState.eInCallVideo)
			{
				removeVideoInCall();
			}
		}
		
		// A call that is part of a conference never switches to the video view on VideoStarted. An
		// IncomingVideo event cannot match here, so at most one show call runs per event.
		if (aCallData.getVideoData().getLastEvent() == EVideoEvent.VideoStarted && !aCallData.getInConference() && mState != EPhoneUIState.eInCallVideo) {
				showVideoInCall();
		}
		fireOnCallVideoStateChanged(aCallData);
	}
	
	@Override
	public void OnPktLossInfo(int aLossPercentage) {
		fireOnPktLossInfo(aLossPercentage);
	}

	/**
	 * Only a change from not shown to poor, or from shown to good, reaches observers. Example: the
	 * reports true, true, false produce one true notification and then one false.
	 */
	@Override
	public void OnPoorNetworkQuality(boolean isPoor) {
		
		if(mPoorNetworkIndicatorShown == false && isPoor == true)
		{
			fireOnPoorNetworkQuality(true);
			mPoorNetworkIndicatorShown = true;
		}
		else if(mPoorNetworkIndicatorShown == true && isPoor == false)
		{
			fireOnPoorNetworkQuality(false);
			mPoorNetworkIndicatorShown = false;
		}
		
	}
	
	@Override
	public void OnNewCommLog(ICommLog aCommLog) {
		fireOnNewCommLog(aCommLog);
	}

	/**
	 * Missed calls produce no action in this class.
	 */
	@Override
	public void OnMissedCall() {
		
	}

	@Override
	public void OnGoodQualityProven() 
	{
		fireOnGoodQualityProven();
	}
	
	/**
	 * Acquire a dim screen wake lock for the call.
	 * 
	 * @note In addition android.permission.WAKE_LOCK must be specified for your package.
	 */
	public void 
	OnPowerManagerActivate()
	{
		PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
		
		// The wake lock is created once and then reused. It is not reference counted, so a single
		// release in OnPowerManagerDeactivate drops it no matter how many times this method
		// acquired it. ON_AFTER_RELEASE keeps the screen lit briefly after the release.
		if (mWakeLockDim == null) 
		{	
		       // Create a dim wake lock
		       mWakeLockDim = pm.newWakeLock(
		            PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
		            "com.lanvino.voip.uicontroller.phone");
		       mWakeLockDim.setReferenceCounted(false);
		}
		
		// Checking isHeld avoids acquiring a lock that is already held.
		if (!mWakeLockDim.isHeld()) 
        {
			Log.d("PhoneUICtrl", "Acquiring in-call wakelock");
            mWakeLockDim.acquire();
        }
		
		
	}
	
	
	/**
	 * Does nothing if activate never ran or if the lock has already been released.
	 */
	public void 
	OnPowerManagerDeactivate()
	{
		if((mWakeLockDim != null) && (mWakeLockDim.isHeld() == true))
		{
			Log.d("PhoneUICtrl", "Releasing in-call wakelock");
			mWakeLockDim.release();
		}

	}

	/**
	 * Acts only after OnKeyguardDisable has set mManageKeyguard and a lock object exists. With the
	 * FeaturePush setting on, it then tells the push controller that the app is not in the
	 * background.
	 */
	@Override
	public void OnKeyguardEnable()
	{
		Log.d("PhoneUICtrl", "OnKeyguardEnable()");
		if (mKeyguardLock != null && mManageKeyguard == true)
		{
			Log.d("PhoneUICtrl", "Releasing keyguard lock - disconected");
			if (mSettingsUiCtrl.getBool(ESetting.FeaturePush)){
				mController.getPushCtrl().getEvents().setIsBackground(false);				
			}
		}
	
	}

	/**
	 * Sets mManageKeyguard only when the keyguard is in restricted input mode and a lock object
	 * exists; OnKeyguardEnable checks this flag later.
	 */
	@Override
	public void OnKeyguardDisable() {
		Log.d("PhoneUICtrl", "OnKeyguardDisable()");
		if (mKeyguardManager.inKeyguardRestrictedInputMode())
		{
			if (mKeyguardLock != null)
			{
				Log.d("PhoneUICtrl", "Disabling keyguard lock");
				mManageKeyguard = true;
			}
		}
	}
	
	/**
	 * Always asks the UI controller to bring the main activity forward with the incoming-call
	 * action string, whether or not the activity is already running. onAuthorized uses the same
	 * string.
	 */
	@Override
	public void OnBringGuiToForegroundDueToIncomingCall() 
	{
		// Activate MainActivity if it isn't started
		
			Log.d("PhoneUICtrl", "#3# OnBringGuiToForegroundDueToIncomingCall()");
			
			mUiCtrl.bringMainActivityToForeground("INTENT_ACTION_INCOMING_CALL");
		
		
	}
	
	/**
	 * The boolean is only written to the log; any manual handoff sets the UI to eIdle and notifies
	 * observers through switchToState.
	 */
	@Override
	public void OnManualHandoff(boolean b) {
		Log.d("PhoneUICtrl", "OnManualHandoff(" + (b ? "true" : "false") + ")");
		switchToState(EPhoneUIState.eIdle);
	}
	
	/**
	 * Each call fetches the list anew from the core controller, so a method that calls this twice
	 * may see two different lists.
	 */
	public ArrayList<CallData> getCallListCopy()
	{
		return mPhoneController.getCallListCopy();
	}

	@Override
	public int getCallCount() {
		return mPhoneController.getCallCount();
	}

	@Override
	public int getOngoingCallCount() {
		return mPhoneController.getOngoingCallCount();
	}

	@Override
	public void idle(int aCallId) {
		mPhoneController.idle(aCallId);
		
	}

	@Override
	public CallData getLastCall(){
		return mPhoneController.getLastCall();
	}

	/**
	 * With FeatureConfirmDialing on, no call is placed: the target goes to observers for
	 * confirmation, and true only means the number was handed on. Otherwise the core controller's
	 * own result is returned.
	 */
	@Override
	public boolean call(String aTarget, String aAccountName) {
		boolean result = false;
		if (mSettingsUiCtrl.getBool(ESetting.FeatureConfirmDialing)) {
			fireOnSetPhoneNumber(aTarget);
			result = true;
		} else {
			result = mPhoneController.call(aTarget, aAccountName);	
		}
		return result;
	}

	/**
	 * Same confirm-dialing split as call, except that the direct path asks the core controller for
	 * a video call.
	 */
	@Override
	public boolean callVideo(String aTarget, String aAccountName) {
		boolean result = false;
		if (mSettingsUiCtrl.getBool(ESetting.FeatureConfirmDialing)) {
			fireOnSetPhoneNumber(aTarget);
			result = true;
		} else {
			result = mPhoneController.callVideo(aTarget, aAccountName);
		}
		return result;
	}

	/**
	 * Display-name variant of the video call, with the same confirm-dialing split.
	 */
	@Override
	public boolean callVideo(String aTarget, String aAccountName, String aDisplayName) {
		boolean result = false;
		if (mSettingsUiCtrl.getBool(ESetting.FeatureConfirmDialing)) {
			fireOnSetPhoneNumber(aTarget);
			result = true;
		} else {
			result = mPhoneController.callVideo(aTarget, aAccountName, aDisplayName);
		}
		return result;		
	}

	/**
	 * Display-name variant of call, with the same confirm-dialing split.
	 */
	@Override
	public boolean call(String aTarget, String aAccountName, String aDisplayName) {
		boolean result = false;
		if (mSettingsUiCtrl.getBool(ESetting.FeatureConfirmDialing)) {
			fireOnSetPhoneNumber(aTarget);
			result = true;
		} else {
			result = mPhoneController.call(aTarget, aAccountName, aDisplayName);	
		}
		return result;
	}

	@Override
	public void startTimerForPriDialer() {
		mPhoneController.startTimerForPriDialer();
	}

	/**
	 * Unlike call, this skips the FeatureConfirmDialing check and always passes the target
	 * straight to the core controller.
	 */
	@Override
	public boolean callFromDialer(String aTarget, String aAccountName) {	
		return mPhoneController.call(aTarget, aAccountName);
	}

	@Override
	public boolean prefixCall(String aPrefix, String aTarget, String aAccountName) {
		return mPhoneController.prefixCall(aPrefix, aTarget, aAccountName);
	}

	/**
	 * From here through getLastCalled, each method hands its arguments to the core controller and
	 * returns that result unchanged; none of them reads or changes mState. These two are declared
	 * to throw Throwable, so callers must handle any failure the core raises.
	 */
	@Override
	public void incomingVoipCallAccepted(int aCallId)
			throws Throwable {
		mPhoneController.incomingVoipCallAccepted(aCallId);
		
	}

	@Override
	public void incomingVoipCallDeclined(int aCallId)
			throws Throwable {
		mPhoneController.incomingVoipCallDeclined(aCallId);
		
	}


	@Override
	public int hangup(int aCallId) {
		return mPhoneController.hangup(aCallId);
	}

	@Override
	public boolean hangupAll() {
		return mPhoneController.hangupAll();
	}

	@Override
	public boolean hold(int aCallId){
		return mPhoneController.hold(aCallId);
	}
	
	@Override
	public boolean resume(int aCallId){
		return mPhoneController.resume(aCallId);
	}

	@Override
	public void swap() {
		mPhoneController.swap();
	}

	@Override
	public void transfer(int aCallId, String aTargetUri,
			String aDisplayName) {
		mPhoneController.transfer(aCallId, aTargetUri, aDisplayName);
		
	}

	@Override
	public void transferReplace(int aCallId, int aReplaceCallId) {
		mPhoneController.transferReplace(aCallId, aReplaceCallId);
		
	}

	@Override
	public void conference(int aCallId, int aConfCallId) {
		mPhoneController.conference(aCallId, aConfCallId);
		
	}

	@Override
	public void splitConference(int aCallId, int aSplitCallId) {
		mPhoneController.splitConference(aCallId, aSplitCallId);
		
	}

	@Override
	public void sendDtmf(int aCallId, String aDtmf) {
		mPhoneController.sendDtmf(aCallId, aDtmf);
		
	}

	@Override
	public String callVoiceMail(String nickname) {
		return  mPhoneController.callVoiceMail(nickname);
	}
	
	@Override
	public String getVoiceMailNumber(String nickname){
		return mPhoneController.getVoiceMailNumber(nickname);
	}

	@Override
	public String getLastCalled() {
		return mPhoneController.getLastCalled();
	}
	
	/**
	 * Sets the UI phone state and resets the phone controller state to match it.
	 */
	public void resetPhoneUIState(EPhoneUIState state) {
		mState = state;
		mPhoneController.resetPhoneState(state.getPhoneState());
	}	
	
	/**
	 * From here through the vendor call-code getter, each method passes straight to the core
	 * controller for native-call, mute, volume, recording and level queries.
	 */
	@Override
	public boolean isNativeCallInProgress() {
		return mPhoneController.isNativeCallInProgress();
	}

	@Override
	public BriaError getLastError() {
		return mPhoneController.getLastError();
	}


	@Override
	public void setMicrophoneMute(boolean aMute) {
		mPhoneController.setMicrophoneMute(aMute);
	}


	@Override
	public boolean isMicrophoneMuted() {
		return mPhoneController.isMicrophoneMuted();
	}


	@Override
	public void changeVolume(float aNewVolume) {
		mPhoneController.changeVolume(aNewVolume);		
	}
	
	@Override
	public void startCallRecording(int aCallId) {
		mPhoneController.startCallRecording(aCallId);
	}


	@Override
	public void stopCallRecording(int aCallId) {
		mPhoneController.stopCallRecording(aCallId);
	}

	@Override
	public boolean isCallRecordingActive(int aCallId) {
		return mPhoneController.isCallRecordingActive(aCallId);
	}
	
	@Override
	public boolean isCallRecordingActive() {
		return mPhoneController.isCallRecordingActive();
	}
	
	@Override
	public boolean isCallRecordingPaused() {
		return mPhoneController.isCallRecordingPaused();
	}

	@Override
	public int getCurrentMicrophoneLevelDb() {
		return mPhoneController.getCurrentMicrophoneLevelDb();
	}


	@Override
	public int getCurrentSpeakerLevelDb() {
		return mPhoneController.getCurrentSpeakerLevelDb();
	}
	
	
	@Override
	public int getGenbandSpecificCallCode() {
		return mPhoneController.getGenbandSpecificCallCode();
	}

	/**
	 * Sets the UI state and pushes its phone state to the core without notifying observers.
	 * removeAddInCall returns to eInCall in the same way.
	 */
	@Override
	public void showAddInCall() {
		Log.d(THIS_FILE, "ShowAddInCall");
		mState = EPhoneUIState.eInCallAdd;
		mPhoneController.resetPhoneState(EPhoneUIState.eInCallAdd.getPhoneState());
	}


	@Override
	public void removeAddInCall() {
		Log.d(THIS_FILE, "removeAddInCall");
		mState = EPhoneUIState.eInCall;
		mPhoneController.resetPhoneState(EPhoneUIState.eInCall.getPhoneState());
	}

	@Override
	public boolean isWiredHeadsetOn() {
		return mPhoneController.isWiredHeadsetOn();
	}

	/**
	 * True only when the core reports Bluetooth as the current audio output.
	 */
	@Override
	public boolean isAudioOutBT() {
		return (mPhoneController.getPhoneAudioOutput() == EPhoneAudioOutput.eBluetooth);
	}

	/**
	 * isWiredHeadsetOn and this method ask the core controller through two separate methods.
	 */
	@Override
	public boolean isHeadsetPlugged() {

		return mPhoneController.getWiredHeadsetIsPlugged();
	}

	@Override
	public void OnWiredHeadsetStateChanged(boolean aPlugged) {
		fireOnWiredHeadsetStateChanged(aPlugged);
	}

	/**
	 * With exactly two calls where either one has direction value 1 and is incoming or early,
	 * video is put off. The UI shows the incoming call instead, and the restore fields make
	 * OnPhoneStateChanged switch to eInCallVideo once that call is confirmed. In every other case
	 * the state becomes eInCallVideo. Either way the core state is reset to match, and observers
	 * are not notified here.
	 */
	@Override
	public void showVideoInCall() {
		
		Log.d(THIS_FILE, "showVideoInCall");
		ArrayList<CallData> calls = getCallListCopy();
		if(calls.size()==2){
			CallData call1 = calls.get(0);
			CallData call2 = calls.get(1);
			
			if (call1.getDirection() == 1 && (call1.getCallState() == ECallStates.STATE_INCOMING || call1.getCallState() == ECallStates.STATE_EARLY) ||
					call2.getDirection() == 1 && (call2.getCallState() == ECallStates.STATE_INCOMING || call2.getCallState() == ECallStates.STATE_EARLY))
			{
				Log.d(THIS_FILE, "The other call is not answered yet.");
				mState = EPhoneUIState.eIncomingVoipCall;
				restoreIncallVideoState = true;
				// If both calls qualify, the first call's id is the one remembered.
				videoCallId = (call1.getDirection() == 1 && (call1.getCallState() == ECallStates.STATE_INCOMING || call1.getCallState() == ECallStates.STATE_EARLY)) ? call1.getCallId() : call2.getCallId(); 
				mPhoneController.resetPhoneState(EPhoneUIState.eIncomingVoipCall.getPhoneState());
				return;
			}
			
		}
		
		mState = EPhoneUIState.eInCallVideo;
		mPhoneController.resetPhoneState(EPhoneUIState.eInCallVideo.getPhoneState());
		
	}

	/**
	 * A single remaining call that is still incoming or early sends the UI back to
	 * eIncomingVoipCall. Every other call list, including an empty one, goes to eInCall, and the
	 * core state is reset to match.
	 */
	@Override
	public void removeVideoInCall() {
		Log.d(THIS_FILE, "removeVideoInCall");
		ArrayList<CallData> calls = getCallListCopy();
		if(calls.size()==1 && (calls.get(0).getCallState() == ECallStates.STATE_INCOMING || calls.get(0).getCallState() == ECallStates.STATE_EARLY)){
			Log.d(THIS_FILE, "Remaining call is not answered yet.");
			mState = EPhoneUIState.eIncomingVoipCall;
			mPhoneController.resetPhoneState(EPhoneUIState.eIncomingVoipCall.getPhoneState());
		}else{
			mState = EPhoneUIState.eInCall;
			mPhoneController.resetPhoneState(EPhoneUIState.eInCall.getPhoneState());
		}
	}
	
	/**
	 * Changes only the UI state and notifies observers. Unlike the reset helpers, it leaves the
	 * core controller's phone state as it is.
	 */
	@Override
	public void switchToState(EPhoneUIState aState) {
		Log.d(THIS_FILE, "switch to "+aState.toString()+" state.");
		mState = aState;
		fireOnPhoneStateChanged(mState);
	}


	/**
	 * Returns null when the network controller is missing; the callers below treat null as no
	 * usable connection.
	 */
	private EConnType getConnectionStatus()
	{
		IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> networkCtrl = mController.getNetworkCtrl();
		EConnType conType = null;
		if(null == networkCtrl)
		{
			Log.e(THIS_FILE, "NetworkController not available!");
		}
		else
		{
			conType = networkCtrl.getEvents().getConnectionStatus();
		}
		
		return conType;
		
	}
	
	/**
	 * True only for Wifi, CellHighSpeed or CellLowSpeed; null or any other type gives false. The
	 * single | operators evaluate all three comparisons, which gives the same result as ||.
	 */
	private boolean isDataConnectionAvailable() {
		EConnType conType = getConnectionStatus();
		boolean result = false;
		if(null != conType)
		{
			
			result = (conType.equals(EConnType.Wifi)
					| conType.equals(EConnType.CellHighSpeed)
					| conType.equals(EConnType.CellLowSpeed));
			
		}
		
		return result;
	}


	/**
	 * Wifi always allows the call. Cellular data allows it only when the primary account has both
	 * the 3G flag and the VoIP flag set, so a missing primary account gives false. A null or any
	 * other connection type also gives false. Calling mode and call grabber are not checked here.
	 */
	@Override
	public boolean isVoIPOutgoingCallAvailable() {
		boolean result = true;
		
		EConnType conType = getConnectionStatus();
		if(null != conType)
		{   
			Log.d(THIS_FILE,"Connection type is " + conType.toString());
			if(conType.equals(EConnType.Wifi))
			{
		        result = true;
			}
			else if(conType.equals(EConnType.CellHighSpeed) ||
					   conType.equals(EConnType.CellLowSpeed))
			{
				boolean allow3gAcc = false, allowVoipAcc = false;
				Account pAcc = mController.getAccountsCtrl().getEvents().getPrimaryAccount();
				
				if(pAcc != null)
				{ 
					allow3gAcc  = pAcc.getAllow3gCallAcc();
					allowVoipAcc = pAcc.getAllowVoipCallAcc();
					Log.d(THIS_FILE, "Primary account " + pAcc.getAccountName());
				}
				else
				{
					
					Log.w(THIS_FILE, "Primary Account is null");
				}	

		        result = (allow3gAcc && allowVoipAcc);

			}
			else
			{
				result = false;
			}
		}
		else
		{
			Log.e(THIS_FILE, "con_type is null.");
			result = false;
		}

		return result;
	}
	
	/**
	 * Uses the same rules as isCallModeAvailable, called with true.
	 */
	@Override
	public boolean isAnyOutgoingCallPermitted()
	{
		return isCallModeAvailable(true);
	}

	/**
	 * Checks in this order: a null connection refuses, Wifi allows, and an unrecognized non-null
	 * type allows. On cellular data, the global AllowVoipCalls setting and the named account's 3G
	 * and VoIP flags must all be set. With the vendor setting on, the account's mobile data
	 * calling mode must also be 1, or the core's vendor call code must be 101. Example: cellular
	 * data, every flag on, vendor setting on, mode 0 and code 101 gives true.
	 */
	@Override
	public boolean isIncomingVoIPAvailable(String aNickname) {
		boolean result = false;
		
		
		EConnType conType = getConnectionStatus();
		if(null != conType)
		{
			if(conType.equals(EConnType.Wifi))
			{
				Log.d(THIS_FILE,"Incoming VoIP allowed - con_type is WiFi");
				result = true;
			}
			else if(conType.equals(EConnType.CellHighSpeed) ||
		    		    conType.equals(EConnType.CellLowSpeed))
			{
				boolean allowVoIP = mSettingsUiCtrl.getBool(ESetting.AllowVoipCalls);
				
				if(allowVoIP == false)
				{
					Log.i(THIS_FILE, "VoIP calls over Cell Data network are disabled for all accounts");
					return false;
				}
			    
				IAccountsCtrlActions accCtrl = mController.getAccountsCtrl().getEvents();
			    if( null != accCtrl)
			    {
			    	// A null or empty nickname refuses, since the per-account flags cannot be read
			    	// without an account.
			    	if(!TextUtils.isEmpty(aNickname))
			    	{ 
			    		Account acc = accCtrl.getAccount(aNickname);
			    	
			    		if(null != acc)
			    		{
			    	        if((acc.getAllow3gCallAcc() == false))
			    	        {
			    	        	Log.i(THIS_FILE, "VoIP calls not allowed: Using Cell Data network is not allowed for this account");
			    	        	return false;
			    	        }
			    	        
			    	        allowVoIP = acc.getAllowVoipCallAcc();
			    	        
			    	        if(allowVoIP == false)
			    	        { 
			    	        	Log.i(THIS_FILE, "VoIP calls over Cell Data network are disabled for this account");
			    	        	return false;
			    	        }
			    	        else if(mSettingsUiCtrl.genbandEnabled())
			    	        {
		    			        //check callingMode
		    			        int mode = acc.getInt(EAccSetting.GenbandMobileDataCallingMode);
		    			        if(mode == 1)    //VoIP
		    			        {
		    			        	Log.d(THIS_FILE, "Incoming VoIP allowed - callingMode is VoIP");
		    			        	result = true;
		    			        }
		    			        else if(mPhoneController.getGenbandSpecificCallCode() == 101)	// Genband Click to Call
		    			        {
		    			        	Log.i(THIS_FILE, "Incoming VoIP allowed - Genband Click to Call");
		    			        	result = true;
		    			        }
		    			        else
		    			        {
		    			        	Log.i(THIS_FILE, "VoIP calls not allowed: Genband calling mode is not set to allow VoIP calls!");
		    			        	result = false;
		    			        }	
			    	        }
			    	        else // other vendors
			    	        {
			    	        	result = true;
			    	        }
			    		}
			    		else
			    		{
			    		    Log.e(THIS_FILE, "VoIP calls not allowed: Cannot find account for nickname: " + aNickname);
			    			result = false;
			    		}
			    	}
			    	else
			    	{
			    		Log.e(THIS_FILE, "VoIP calls not allowed: Invalid parameter aNicname" );
			    		result = false;
			    	}
			    }
			    else
			    {
			    	Log.e(THIS_FILE, "VoIP calls not allowed: Failed to get reference to AccountsCtrl" );
			    	result = false;
			    }
				
			}
			else
			{
				Log.i(THIS_FILE, "Incoming VoIP allowed, since connection type is not determined!");
				Log.i(THIS_FILE,"Invalid connection type: " +conType.name());
				result = true;
			}
		}
		else
		{
			Log.i(THIS_FILE, "VoIP calls not allowed: con_type is null ");
			result = false;
		}

		return result;   
	}
	
	
	/**
	 * Wifi allows outright. On cellular data, the primary account needs a calling mode above 0,
	 * the 3G flag, and either the VoIP flag or call grabber enabled; with no primary account the
	 * mode stays -1 and the result is false. Example: mode 2, 3G on, VoIP off, grabber on gives
	 * true, while mode 0 gives false whatever the flags are.
	 */
	private boolean isCallModeAvailable(boolean aOutgoingFlag)
	{
		boolean result = false;
		
		EConnType conType = getConnectionStatus();
		if(null != conType)
		{
			Log.d(THIS_FILE,"Connection type is " + conType.toString());
			if(conType.equals(EConnType.Wifi))
			{
		        result = true;
			}
			else if(conType.equals(EConnType.CellHighSpeed) ||
					   conType.equals(EConnType.CellLowSpeed))
			{
				boolean allow3gAcc = false, allowVoipAcc = false;
				int callingMode = -1;
				boolean enableCallGrabber = false;
				Account pAcc = mController.getAccountsCtrl().getEvents().getPrimaryAccount();
				
				if(pAcc != null)
				{ 
					allow3gAcc  = pAcc.getAllow3gCallAcc();
					allowVoipAcc = pAcc.getAllowVoipCallAcc();
					callingMode = pAcc.getInt(EAccSetting.GenbandMobileDataCallingMode);
					enableCallGrabber = pAcc.getBool(EAccSetting.GenbandAccEnableCallGrabber);
					Log.d(THIS_FILE, "Primary account " + pAcc.getAccountName());
				}
				else
				{
					
					Log.w(THIS_FILE, "Primary Account is null");
				}	
		    		
		        Log.d(THIS_FILE, "3G data  is " + (allow3gAcc?"allowed":"not allowed") +"!");
		        Log.d(THIS_FILE, "Cell Data VoIP calls are " + (allowVoipAcc?"allowed":"not allowed") +"!");
		        Log.d(THIS_FILE, "callingMode = "+ callingMode+", enbCallGraber=" + (enableCallGrabber? "true" : "false"));
		        
		        result = ((callingMode > 0) && allow3gAcc && (allowVoipAcc || enableCallGrabber));
			}
			else
			{
				Log.w(THIS_FILE, "No valid data connection!");
				result = false;
			}
		}
		else
		{
			Log.e(THIS_FILE, "con_type is null!");
			result = false;
		}


		return result;   
	}
	
	/**
	 * False when the network controller is missing; otherwise returns the controller's cell
	 * service readiness.
	 */
	@Override
	public boolean isCellServiceAvailable()
	{
		IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> networkCtrl = mController.getNetworkCtrl();
		boolean cellServiceReady = false;
		if(null != networkCtrl)
		{
			cellServiceReady = networkCtrl.getEvents().isCellServiceReady();
		}
		else
		{
			Log.e(THIS_FILE, "NetworkController not available!");
		}
		return cellServiceReady;
		
	}
	
	/**
	 * Looks the account up through the cached mAccountCtrl. It returns null when that controller
	 * is missing, when the nickname is null or empty, or when no account matches, so every caller
	 * must check for null.
	 */
	private Account getAccount(String aNickname)
	{
		Account acc = null;
	    if(mAccountCtrl == null)
	    {
	    	Log.e(THIS_FILE,"mAccountCtrl is null.");
	    }
	    else
	    {

	    	if((aNickname!=null) && (aNickname.length() > 0))
	    	{
	    		acc = mAccountCtrl.getAccount(aNickname);
	    	}
	    	else
	    	{
	    		Log.e(THIS_FILE,"Invalid parameter value: aNickname is null or empty.");	
	    	}
	    }
		
		return acc;
	}
	
	
	/**
	 * Returns null on success and a message otherwise. A video grab over a data connection with a
	 * known account places a call to that account's grab-call URI, using a fixed display name
	 * taken from resources. Anything else, including every audio grab, dials the circuit-switched
	 * grabber number, which first needs cell service. On failure the core's last error description
	 * is returned, or a fixed text when there is none.
	 */
	@Override
	public String callGrabber(String aNickname, boolean aIsCallVideo)
	{
		String result;
		boolean success = false;
		// Cleared first, so a flag left by an earlier pushToVoIP does not carry over into a new
		// grab attempt.
		mPushedToVoIP = false;
		
		Account acc = getAccount(aNickname);
		
		if(aIsCallVideo == true && isDataConnectionAvailable() && acc != null)
		{
			if(mSettingsUiCtrl == null)
			{
				Log.e(THIS_FILE, "SettingsUiCtrl not available!");
				return "SettingsUiCtrl not available!";
			}
			
			
			String grabberUsername = mContext.getString(R.string.tCallGrabberItem);
			
			String cgUri = acc.getStr(EAccSetting.GenbandAccGrabCallSipUri);
			success = mPhoneController.call(cgUri,aNickname,grabberUsername);
		}
		else 
		{
			// do not try to place a call if cell service is not available
			if(isCellServiceAvailable() == false)
			{
				Log.e(THIS_FILE, "Failed to establish callGrabber call!");
				return "Failed to establish callGrabber call!";
			}
			
			// Place the call via CS
			success = dialCSNumber(false);
		}

		if(!success)
		{ 
			
			if(mPhoneController.getLastError()!=null){
				result  = mPhoneController.getLastError().getDescription();
			}else {
				result = "can not place call!";
			}
		}
		else
		{
			result=null;
		}
		
		
		return result;
	}


	/**
	 * Requires the named account to be registered, then calls its meet-me URI with the literal
	 * suffix QS appended. As with callGrabber, it returns null on success and error text
	 * otherwise.
	 */
	@Override
	public String meetMeConference(String nickname) {
		String result;
		boolean success = false;
		
		Account acc = getAccount(nickname);
		
		if(acc != null && acc.getAccountStatus().equals(EAccountStatus.Registered)){
			
			String cgUri = acc.getStr(EAccSetting.GenbandAccMeetMeConferenceSipUri);
			success = mPhoneController.call(cgUri+"QS", nickname);
		}else{
			Log.d(THIS_FILE, "Can not use  meet-me-conference while account is not registered!");
		}
		
		if(!success)
		{ 
			
			if(mPhoneController.getLastError()!=null){
				result  = mPhoneController.getLastError().getDescription();
			}else {
				result = "can not place call!";
			}
		}
		else
		{
			result=null;
		}
		
		
		return result;
	}
	
	/**
	 * Runs guard checks in order and returns the text of the first one that fails. The checks are:
	 * a registered account, the grab feature enabled (per account under the vendor setting,
	 * otherwise globally), a native call in progress when GrabCallRequireNativeCall is set, and a
	 * data connection. It then picks the grab URI from the account or from the global setting and
	 * calls grabCall, returning null only when grabCall succeeds.
	 */
	public String pushToVoIP(String aNickname)
	{
		boolean success = false;
		String result = null;
		Account acc = getAccount(aNickname);
		
		// Do required checks for grabbing a call
		if(!(acc != null
				&& acc.getAccountStatus().equals(EAccountStatus.Registered)))
		{
			result = "No registered account.";
			Log.w(THIS_FILE, "No registered account.");
			return result;
		}
		
		if(mSettingsUiCtrl.genbandEnabled()) //GenbandAccGrabCallEnabled
		{
			if(acc.getBool(EAccSetting.GenbandAccGrabCallEnabled) != true)
			{
				result = "GrabCall feature is not enabled! Can not grab call.";
				Log.w(THIS_FILE, "GrabCall feature is not enabled! Can not grab call.");
				return result;
			}
		}
		else
		{
			if(mSettingsUiCtrl.getBool(ESetting.GrabCallEnabled) != true) //GrabCallEnabled
			{
				result = "GrabCall feature is not enabled! Can not grab call.";
				Log.w(THIS_FILE, "GrabCall feature is not enabled! Can not grab call.");
				return result;
			}
		}
		
		if( mSettingsUiCtrl.getBool(ESetting.GrabCallRequireNativeCall) && mPhoneController.isNativeCallInProgress() == false)
		{
			result = "No cell call is in progress. Can not make pushToVoIP action.";
			Log.w(THIS_FILE, "No cell call is in progress. Can not make pushToVoIP action.");
			return result;
		}
		

		
		if(isDataConnectionAvailable() == false)
		{
		    result = "No data connection. Can not make pushToVoIP action.";
		    Log.w(THIS_FILE, "No data connection. Can not make pushToVoIP action.");
		    return result;
		}
		
		// Proceed with grabbing the call
		String grabberUri = "";
		if(mSettingsUiCtrl.genbandEnabled()) //GenbandAccGrabCallSipUri
		{
			grabberUri = acc.getStr(EAccSetting.GenbandAccGrabCallSipUri); 
		}
		else //GrabCallSipUri
		{
			grabberUri = mSettingsUiCtrl.getStr(ESetting.GrabCallSipUri);	
		}
		if(!TextUtils.isEmpty(grabberUri))
		{
			// Set before grabCall and left true even if grabCall fails; isPushedToVoip reports
			// this flag.
			mPushedToVoIP = true;
			success = mPhoneController.grabCall(grabberUri, aNickname);
		}
		else
		{
			result = "Invalid GrabCallSipUri! Can not make pushToVoIP action.";
			Log.e(THIS_FILE, "Invalid GrabCallSipUri! Can not make pushToVoIP action.");
		}
		
		
		// When the URI was empty, result already holds that message, so the core's last error is
		// used only when grabCall itself failed.
		if(!success)
		{ 
			if(result == null)
			{
				if(mPhoneController.getLastError()!=null){
					result  = mPhoneController.getLastError().getDescription();
				}else {
					result = "can not place call!";
				}
			}
		}
		else
		{
			result=null;
		}

		return result;
	}
	
	
	/**
	 * Dials the primary account's CS grabber number natively, but only when no native call is
	 * running and the primary account is registered. True means dialNative was called, not that
	 * the call connected. isCallback is passed through: pushToCell uses true and callGrabber uses
	 * false.
	 */
	private boolean dialCSNumber(boolean isCallback)
	{
		boolean result = false;
		if(mPhoneController.isNativeCallInProgress()){
			Log.w(THIS_FILE, "Native call is in progress. Can not complete dialCSNumber.");
		}
		else
		{
			Account pAcc = mAccountCtrl.getPrimaryAccount();
			if((pAcc != null) && (pAcc.getAccountStatus().equals(EAccountStatus.Registered)))
		    {
			    String targetExtension = pAcc.getStr(EAccSetting.GenbandAccGrabberCSNumber); 
        	
			    Log.i(THIS_FILE, "Calling circuit switched cell number " + targetExtension);

		        mPhoneController.dialNative(targetExtension, isCallback);
		        result = true;
		    }
		    else
		    {
		    	Log.w(THIS_FILE, "Can not complete dialCSNumber. No valid primary account!");
		    }

		}
		return result;
	}
	
	/**
	 * Needs the named account to be registered with push-to-cell enabled, but the number dialed
	 * comes from the primary account inside dialCSNumber. Returns false when either check fails
	 * here or dialCSNumber refuses.
	 */
	public boolean pushToCell(String aNickname)
	{
		boolean result = false;	
		Account acc = getAccount(aNickname);
		if(acc != null
		   && acc.getAccountStatus().equals(EAccountStatus.Registered))
		{
			boolean pushToCell = acc.getBool(EAccSetting.GenbandAccEnablePushToCell);
			
			if(pushToCell == true)
			{
			    return dialCSNumber(true);
			}
			else
			{
				Log.d(THIS_FILE, "Can not make pushToCell action. PushToCell feature is not enabled for the account: " + aNickname);
			}
		}
		else
		{
		    Log.d(THIS_FILE, "No valid primary account. Can not make pushToCell action.");
		}
		
		
	
		return result;
	}
	
	/**
	 * Dials the primary account's handoff number through call, so with FeatureConfirmDialing on
	 * this only becomes a confirmation request. Returns true whether or not a number existed and
	 * whether or not the call succeeded.
	 */
	@Override
	public boolean pullCall(String aNickname) {
		
		
		Account pAcc = mController.getAccountsCtrl().getEvents().getPrimaryAccount();
		if(pAcc != null && (pAcc.getHandOffNumber() != null)  && (!pAcc.getHandOffNumber().equals("")))
		{
			call(pAcc.getHandOffNumber(), aNickname);
		}
		
		
		return true;
	}
	
	@Override
	public boolean isPushedToCell()
	{
		return mPhoneController.isPushedToCell();
	}

	/**
	 * Asks the core to dispose of the incoming call by pushing it to mobile; the user sees a short
	 * toast only on failure.
	 */
	@Override
	public void dispositionPushToMobile(int aCallId) {
		
		if(!mPhoneController.disposeIncomingCall(aCallId, ECallDispositionMode.pushCell, true))
		{
			Log.e(THIS_FILE, "Failed to proceed Push to Mobile");
			
			CustomToast.makeCustText(mContext, R.string.tFailedPushToMobile, Toast.LENGTH_SHORT).show();
		}
		
	}

	/**
	 * Same as above, but the disposition sends the call to voicemail.
	 */
	@Override
	public void dispositionSendToVoicemail(int aCallId) {
		
		if(!mPhoneController.disposeIncomingCall(aCallId, ECallDispositionMode.sendVM, true))
		{
			Log.e(THIS_FILE, "Failed to proceed Send to Voicemail");
			
			CustomToast.makeCustText(mContext, R.string.tFailedSendToVoicemail, Toast.LENGTH_SHORT).show();
		}
		
	}

	public boolean 
	isPushedToVoip()
	{
		return mPushedToVoIP;
	}

	/**
	 * Empty even though CallSettings is subscribed; each method reads the settings it needs at
	 * call time.
	 */
	@Override
	public void onSettingsChanged(Set<ESetting> aSettings) {
		
	}	
	
	/**
	 * Each fire helper wraps one observer callback in an INotificationAction and hands it to
	 * SpecUICtrl.notifyObserver.
	 */
	private void 
	fireOnShutdown() {
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			@Override
    		public void execute(IPhoneUIObserver inst) {
    			inst.onPhoneUIShutdown();
    		}
    	});
	}
	

	/**
	 * Observers receive the new state, with null as the second argument.
	 */
	private void
	fireOnPhoneStateChanged(final EPhoneUIState aNewPhoneState) {
    	notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			@Override
    		public void execute(IPhoneUIObserver inst) {
    			inst.onPhoneStatusChanged(aNewPhoneState, null);
    		}
    	});
	}
	
	private void 
	fireOnCallVideoStateChanged(final CallData aCallData)
	{
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			@Override
    		public void execute(IPhoneUIObserver inst) {
    			inst.OnCallVideoStateChanged(aCallData);
    		}
    	});
	}
	
	
	private void
	fireOnNewCommLog(final ICommLog aCommLog)
	{
    	notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			@Override
    		public void execute(IPhoneUIObserver inst) {
    			inst.onNewCommLog(aCommLog);
    		}
    	});
	}
	

	private void
	fireOnGoodQualityProven() 
	{
    	notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			@Override
    		public void execute(IPhoneUIObserver inst) {
    			inst.onGoodQualityProven();
    		}
    	});
	}
	
	
	private void fireOnPktLossInfo(final int aLossRatio)
	{
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			@Override
    		public void execute(IPhoneUIObserver inst) {
    			inst.onPktLossInfo(aLossRatio);
    		}
		});
	}
	
	private void fireOnPoorNetworkQuality(final boolean isPoor)
	{
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			@Override
    		public void execute(IPhoneUIObserver inst) {
    			inst.onPoorNetworkQuality(isPoor);
    		}
		});
	}
	
	private void 	fireOnWiredHeadsetStateChanged(final boolean aNewState)
	{
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			@Override
    		public void execute(IPhoneUIObserver inst) {
    			inst.onWiredHeadsetStateChanged(aNewState);
    		}
		});
	}
	
	
	private void
	fireOnCallDataUpdated(final CallData aCallData)
	{
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			@Override
    		public void execute(IPhoneUIObserver inst) {
    			inst.OnCallDataUpdated(aCallData);
    		}
		});
	}
	

	@Override
	public boolean tryToFixAudio(CallData aCallData, EConnType aCurrentNtkType) {
		return mPhoneController.tryToFixAudio(aCallData, aCurrentNtkType);
	}


	@Override
	public void doNotFixAudio(EConnType aNtkType) {
		mPhoneController.doNotFixAudio(aNtkType);
		
	}
	
	
	/**
	 * Lets the UI overwrite the edge-trigger flag, so the next OnPoorNetworkQuality report is
	 * compared against this value.
	 */
	@Override
	public void setPoorNetworkIndicatorFlag(boolean isShown)
	{
		mPoorNetworkIndicatorShown = isShown;
	}
	
	/**
	 * Forwards directly with an inline notification rather than through a separate fire helper.
	 */
	@Override
	public void onNoAudioFix(final CallData callData, final EConnType ntkType)
	{
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			@Override
    		public void execute(IPhoneUIObserver inst) {
    			inst.onNoAudioFix(callData, ntkType);
    		}
		});
		
	}

	/**
	 * The call list is read inside execute, once for each observer at delivery time. With any call
	 * present the number goes to onSetAddCallPhoneNumber; otherwise it goes to onSetPhoneNumber.
	 */
	private void 
	fireOnSetPhoneNumber(final String aPhoneNumber)
	{
    	notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			@Override
    		public void execute(IPhoneUIObserver inst) {
				if(getCallListCopy().size()>0){
					inst.onSetAddCallPhoneNumber(aPhoneNumber);
				}else{
					inst.onSetPhoneNumber(aPhoneNumber);
				}
				
				
    		}
    	});
	} 
	
	
	
	@Override
	public void onDataConnected(final EConnType aConnType) {
		
		fireOnDataConnectionChanged(aConnType);
		
	}

	/**
	 * Loss of data is reported to observers as EConnType.None, through the same path as a new
	 * connection type.
	 */
	@Override
	public void onDataDisconnected() {
		
		fireOnDataConnectionChanged(EConnType.None);
	}

	/**
	 * Shows a long toast that joins the localized connection-lost text and the reason.
	 */
	@Override
	public void onConnectionLost(String aReason) {
		
		CustomToast.makeCustText(mContext, mContext.getString(R.string.tConnectionLost) 
				+ ": " + aReason, Toast.LENGTH_LONG).show();
		
	}
	
	private void fireOnDataConnectionChanged(final EConnType aConnType) {
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			@Override
    		public void execute(IPhoneUIObserver inst) {
    			inst.onDataConnectionStatusChanged(aConnType);
    		}
		});
	}
	
	/*
	 * Handle Incoming Call Syncup
	 */
	@Override
	public void regeventLogout() {

		Log.i(THIS_FILE, "regeventLogout is called.");
		// For each account in Deregistered status, plays a notification sound if the screen is
		// off. Then, only while the UI is idle or the call has ended, it logs out and shows the
		// dialog if the main activity is created, started, restarted or running, or brings that
		// activity forward if it is paused or stopped and this app owns the top task. Several
		// deregistered accounts repeat these steps once each. The cast to AccountsCtrl throws
		// ClassCastException for any other controller type.
		List<Account> accList = ((AccountsCtrl) mController.getAccountsCtrl())
				.getAccounts();

		for (int i = 0; i < accList.size(); i++) {
			Account accountItem = accList.get(i);
			Log.i(THIS_FILE, "acc status - " + accountItem.getAccountStatus());
			if (accountItem.getAccountStatus() == EAccountStatus.Deregistered) {
				Log.i(THIS_FILE, "c state - " + mState);
				ProvisioningUiCtrl prov_ui = (ProvisioningUiCtrl) mUiCtrl
						.getProvisioningUICBase();
				PowerManager pm = (PowerManager) mUiCtrl.getContext()
						.getSystemService(Context.POWER_SERVICE);
				// The screen check comes before the state test, so the sound plays even while a
				// call is active.
				if (!pm.isScreenOn()) {
					mUiCtrl.getImUICBase().getUICtrlEvents().playNotificationSound();
				}
				if (mState == EPhoneUIState.eIdle
						|| mState == EPhoneUIState.eCallEnded) {
					ActivityManager am = (ActivityManager) mContext
							.getSystemService(Context.ACTIVITY_SERVICE);
					// getRunningTasks(1) returns at most the top task, and get(0) requires that
					// one exists.
					RunningTaskInfo currentTask = am.getRunningTasks(1).get(0);
					String currentPackageName = currentTask.topActivity
							.getPackageName();
					String packageName = mContext.getPackageName();

					if (mUiCtrl.getMainActivityState() == EActivityState.Running
							|| mUiCtrl.getMainActivityState() == EActivityState.Created
							|| mUiCtrl.getMainActivityState() == EActivityState.Restarted
							|| mUiCtrl.getMainActivityState() == EActivityState.Started) {
						prov_ui.logOut();
						prov_ui.showRegeventDialog();
					} else if (mUiCtrl.getMainActivityState() == EActivityState.Stopped
							|| mUiCtrl.getMainActivityState() == EActivityState.Paused) {

						if (currentPackageName.equals(packageName)) {
							mUiCtrl.getTabUICBase().getUICtrlEvents()
									.bringMainActToForeground();
						}
					}
				} 
			}
		}
	}
	
	/**
	 * Only Deregistered triggers the scan; the code and message are ignored. regeventLogout
	 * rescans every account, not just aAccount.
	 */
	@Override
	public void onAccountStatusChanged(Account aAccount, EAccountStatus aStatus, int aCode,
			String aMsg) {
	  
		if (aStatus == EAccountStatus.Deregistered ) {
			Log.i(THIS_FILE, "regeventlogout called from onAccountStatusChanged EAccountStatus = " + aStatus);
			regeventLogout();
		}
	}

	@Override
	public void onPrimaryAccountChanged(Account aAccount) {
	}

	@Override
	public void onAccountChangedDeletedOrAdded(Account aAccount) {
		
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail aNumber) {
	}

	@Override 
	public void OnCallDataUpdated(final CallData aCallData) {
		fireOnCallDataUpdated(aCallData);
	}


	/**
	 * These connectivity callbacks do nothing; from this group, only onServiceStatusChanged
	 * reaches observers.
	 */
	@Override
	public void onDataConnected(EDataConType dataconnType,
			ECellType cellconnType, boolean roaming) {
		
	}

	@Override
	public void onDataDisconnected_() {
		
	}

	@Override
	public void onDataSuspended(boolean wifi) {
	}

	@Override
	public void onCellModeChanged(boolean hi) {
		
	}

	@Override
	public void onServiceStatusChanged(EServiceState serviceState) {
		fireOnServiceStatusChanged(serviceState);
	}
	
	private void
	fireOnServiceStatusChanged(final EServiceState serviceStatus) {
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			@Override
    		public void execute(IPhoneUIObserver inst) {
    			inst.onServiceStatusChanged(serviceStatus);
    		}
		});
	}
	

	
	public void OnNativeCallTerminated()
	{
		fireOnNativeCallTerminated();
	}
	
	private void 
	fireOnNativeCallTerminated()
	{
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {
			@Override
    		public void execute(IPhoneUIObserver inst) {
    			inst.onNativeCallTerminated();
    		}
		});
	}
	
	/**
	 * True for eInCall, eInCallVideo, eIncomingVoipCall and eRinging, so it also covers calls
	 * already answered. Comparing ordinals gives the same result as comparing the enum constants.
	 */
	public boolean isIncomingCallInProgress()
	{
		return mState.ordinal() == EPhoneUIState.eInCall.ordinal() || mState.ordinal() == EPhoneUIState.eInCallVideo.ordinal()
			|| mState.ordinal() == EPhoneUIState.eIncomingVoipCall.ordinal() || mState.ordinal() == EPhoneUIState.eRinging.ordinal();
	}
	
	
	/**
	 * Only stores the flag for the UI to read back through the getter.
	 */
	public void 
	setDestroyMainActIfUserMissesCall(boolean b){

		Log.d(THIS_FILE, "#3# -> PhoneUiController::setDestroyMainActIfUserMissesCall() b=" + b);
		mbDestroyMainActIfUserMissesCall = b;
		
	}
	
	public boolean 
	getDestroyMainActIfUserMissesCall(){
		return mbDestroyMainActIfUserMissesCall;
	}
	
	
	/**
	 * Shows the same low-quality toast whatever the alert, call id, flags and detail values are.
	 */
	@Override
	public void OnVQmonAlert(int vqAlert, int callId, int flags,
			String detail) {

		CustomToast.makeCustText(mContext, mContext.getString(R.string.tVQmonLowQuality),
				1).show();		
	}
	
	/**
	 * Only logs the outcome of the server post; nothing is retried or shown to the user.
	 */
	@Override
	public void OnVQmonServerPostFinished(boolean success, Exception exception) {
		
		if(exception == null)
			Log.d(THIS_FILE, "VQmon POST had no exceptions");
		else
			Log.w(THIS_FILE, "VQmon POST had exception ", exception);
		if(success)
			Log.d(THIS_FILE, "VQmon POST was a success");
		else
			Log.w(THIS_FILE, "VQmon POST failed");
	
	}
	
	/**
	 * From here through isAudioMediaActive, the audio output, formatting and dialing methods pass
	 * straight to the core controller; only the observer callbacks between them notify the UI.
	 */
	@Override
	public String getFormattedNumber ( String number, boolean isGSMNumber) {
		return mPhoneController.getFormattedNumber(number, isGSMNumber);
	}
	
	@Override
	public void setPhoneAudioOutput(EPhoneAudioOutput aAudioOutput) {
		mPhoneController.setPhoneAudioOutput(aAudioOutput);		
	}

	@Override
	public EPhoneAudioOutput getPhoneAudioOutput() {
		return mPhoneController.getPhoneAudioOutput();
	}
	
	/**
	 * Points the main activity's volume keys at the given audio stream; nothing happens when there
	 * is no main activity.
	 */
	@Override
	public void onAudioStreamChanged(int streamId) {
		if (null != mUiCtrl && null != mUiCtrl.getMainActivity()) {			
			mUiCtrl.getMainActivity().setVolumeControlStream(streamId);			
		}
	}
	
	private void fireOnMicrophoneMuteChanged(){
		notifyObserver(new INotificationAction<IPhoneUIObserver>() {

			@Override
			public void execute(IPhoneUIObserver inst) {
				inst.onMicrophoneMuteStateChanged();
			}
		});
	}

	@Override
	public void onMicrophoneMuteChanged() {
		fireOnMicrophoneMuteChanged();
	}

	@Override
	public void callBack(String cbDialing) {
		mPhoneController.callBack(cbDialing);		
	}

	@Override
	public boolean toggleSpeakerphone() {
		return mPhoneController.toggleSpeakerphone();
	}
	
	@Override
	public void onNativeDialedNumber(String dialingNumber) {
		mPhoneController.onNativeDialedNumber(dialingNumber);
	}

	@Override
	public void checkAudioOutput() {
		mPhoneController.checkAudioOutput();
	}
	
	@Override
	public EPhoneAudioOutput getPreviousPhoneAudioOutput() {
		return mPhoneController.getPreviousPhoneAudioOutput();
	}
	
	
	@Override
	public boolean isAudioMediaActive(int callId) {		
		return  mPhoneController.isAudioMediaActive(callId);
	}

	/**
	 * After MdmUtils records the authorization, a call counted by isIncomingCallInProgress brings
	 * the main activity forward with the incoming-call action.
	 */
	@Override
	public void onAuthorized() {
		MdmUtils.onAuthorized(this.getClass().getSimpleName());

		if(isIncomingCallInProgress())
			mUiCtrl.bringMainActivityToForeground("INTENT_ACTION_INCOMING_CALL");

	}

	/**
	 * Only records the locked state in MdmUtils; the call state is left unchanged.
	 */
	@Override
	public void onLocked() {
		MdmUtils.setLocked(true);

	}

	/**
	 * Configuration, policy and service updates are ignored by this class.
	 */
	@Override
	public void onUpdateConfig(Map<String, Object> configs) {

	}

	@Override
	public void onUpdatePolicy(Map<String, Object> policyMap) {

	}

	@Override
	public void onUpdateServices() {

	}

	/**
	 * Reports the wipe to MdmUtils with this class's simple name and null as the second argument.
	 */
	@Override
	public void onWiped() {
		MdmUtils.onWiped(this.getClass().getSimpleName(), null);
	}

}
