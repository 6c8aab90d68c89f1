/*
 * Fronts two call-log backends, local and BroadWorks, behind one UI interface. Each data or action
 * method calls isLocalCommLog at call time and forwards to the matching backend's events. The
 * constructor first stores a fresh timestamp in settings, then observes the backend selected at
 * that moment plus the phone and contacts UI controllers. Events from those sources return as UI
 * notifications. A new call is stored and then announced as a list update, backend list and
 * missed-count changes are relayed, contact changes become cursor refreshes, and filter changes
 * are announced with the value the backend reports afterwards.
 */
package com.lanvino.voip.uicontroller.commlog;

import android.os.Handler;
import android.os.Message;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.commlog.CommLogDataObject;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.commlog.local.LocalCommLogController;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.contact.local.ContactsUICtrl;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.phone.PhoneUICtrl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommLogUICtrl extends SpecUICtrl<ICommLogUICtrlObserver, ICommLogUICtrlEvents, ICommLogUICtrlEvents.ECommLogUIState> implements ICommLogCtrlObserver, IUIBaseType.CommLog, ICommLogUICtrlEvents, IContactsUICtrlObserver, IPhoneUIObserver {
	
	private ICommLogCtrlEvents mCommLogCtrlEvents;
	/**
	 * Used whenever isLocalCommLog is false; mCommLogCtrlEvents serves the local case.
	 */
	private ICommLogCtrlEvents mBroadWorksCommLogCtrlEvents;
	private IContactsCtrlEvents mContactsCtrl;
	private IController mController;
	private ISettingsCtrlActions mSettingsCtrl;
	private IRealCtrlBase<IControllerObserver, IController> mCtrl;
	private IUIController mUic;
	/**
	 * Starts as the stored TimeStamp setting and is replaced by the current time in checkUser.
	 */
	private long mTimeStamp;
	/**
	 * Read from the LastUser setting and written back unchanged by checkUser.
	 */
	private String mLastUser;

	public CommLogUICtrl(IUIController uiController, IRealCtrlBase<IControllerObserver, IController> controller){
		// Initial UI state before any screen change.
		mState = ICommLogUICtrlEvents.ECommLogUIState.eMainScreen;
		mUic = uiController;
		mCtrl = controller;
		mController = (IController) mCtrl;
		mSettingsCtrl = mController.getSettingsCtrl().getEvents();
		mTimeStamp = mSettingsCtrl.getLong(ESetting.TimeStamp);
		mLastUser = mSettingsCtrl.getStr(ESetting.LastUser);
		mDependentUics = new Class[] {PhoneUICtrl.class, ContactsUICtrl.class};
		// checkUser reads mSettingsCtrl, mTimeStamp and mLastUser, so it must stay after the three
		// assignments above.
		checkUser();
		
		// Both backend fields are assigned, because routing re-evaluates the settings on each
		// call and the BroadWorks settings can change while this object lives.
		mCommLogCtrlEvents = mController.getLocalCommLogCtrl().getEvents();
		mBroadWorksCommLogCtrlEvents = mController.getBroadWorksCommLogCtrl().getEvents();
		// Only the backend chosen at this moment gets this object as observer. If later routing
		// picks the other backend, that backend's events do not arrive here.
		if (isLocalCommLog()) {
			mController.getLocalCommLogCtrl().getObservable().attachObserver(this);
		} else {
			mController.getBroadWorksCommLogCtrl().getObservable().attachObserver(this);
		}
		
		mContactsCtrl = mController.getContactsCtrl().getEvents();
		// Finished calls come from the phone UI controller, contact changes rename log rows.
		mUic.getPhoneUICBase().getObservable().attachObserver(this);
		mUic.getContactsUICBase().getObservable().attachObserver(this);
	}

	void fireOnLogListUpdated() {
		// Wraps the callback in an INotificationAction that notifyObserver runs against the
		// registered UI observers; the other fire methods follow the same pattern.
		notifyObserver(new INotificationAction<ICommLogUICtrlObserver>() {
			public void execute(ICommLogUICtrlObserver observer) {
				observer.onLogListUpdated();
			}
		});
	}
	
	private void checkUser() {
		// The log shows the previously stored timestamp, because mTimeStamp is overwritten only on
		// the next line.
		Log.i("CommLogUICtrl", "OnRCCreated. CommLogRequest, Timestamp is " + mTimeStamp);
		
		mTimeStamp = new Date().getTime();
		// Both values go into one transaction that commitUpdates applies. The log line in between
		// reads the settings controller before that commit.
		SettingsCtrl.SettingsUpdateTransaction updateTransaction = mSettingsCtrl.startUpdateTransaction();
		updateTransaction.set(ESetting.TimeStamp, mTimeStamp);
		updateTransaction.set(ESetting.LastUser, mLastUser);
		Log.i("CommLogUICtrl", "OnRCCreated. Saving new CommLogs, User:  " + mSettingsCtrl.getStr(ESetting.LastUser) + " and time " + mSettingsCtrl.getLong(ESetting.TimeStamp));
		updateTransaction.commitUpdates();
	}

	@Override
	public ICommLogUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {}
	
    public void deleteAllLog(){ 
    	// Like every routed method here, this checks the settings afresh, so a settings change
    	// redirects the very next call without rebuilding this object.
    	if (isLocalCommLog()) {
    		mCommLogCtrlEvents.deleteAllLog();
    	} else {
    		mBroadWorksCommLogCtrlEvents.deleteAllLog();
    	}
	}
    
    public void deleteIncomingCallsLog(){ 
    	if (isLocalCommLog()) {
    		mCommLogCtrlEvents.deleteIncomingCallsLog();
    	} else {
    		mBroadWorksCommLogCtrlEvents.deleteIncomingCallsLog();
    	}
	}
    
    public void deleteOutgoingCallsLog(){ 
    	if (isLocalCommLog()) {
    		mCommLogCtrlEvents.deleteOutgoingCallsLog();
    	} else {
    		mBroadWorksCommLogCtrlEvents.deleteOutgoingCallsLog();
    	}
	}
    
    public void deleteMissedCallsLog(){ 
    	if (isLocalCommLog()) {
    		mCommLogCtrlEvents.deleteMissedCallsLog();
    	} else {
    		mBroadWorksCommLogCtrlEvents.deleteMissedCallsLog();
    	}
	}
    
    public void deleteLog(int id, String number, int contactId){ 
    	if (isLocalCommLog()) {
    		mCommLogCtrlEvents.deleteLog(id, number, contactId);
    	} else {
    		mBroadWorksCommLogCtrlEvents.deleteLog(id, number, contactId);
    	}
	}
    
    public int markAllRead() {
		// The returned count is whatever the chosen backend reports.
		return isLocalCommLog() ?	mCommLogCtrlEvents.markAllRead() : 
									mBroadWorksCommLogCtrlEvents.markAllRead();
	}
    
    public void onMissedCallListUpdated(int missedCallsCount){
		// Backend callback: the new count goes to the UI observers unchanged.
		fireOnMissedCallCountChanged(missedCallsCount);
	}
	
	public CommLogDataObject getCommLogItem(int position) {
		// The position indexes the chosen backend's list, whose size getListSize reports. Both
		// calls must therefore be made under the same settings to refer to the same list.
		return isLocalCommLog() ? 	mCommLogCtrlEvents.getCommLogItem(position) : 
									mBroadWorksCommLogCtrlEvents.getCommLogItem(position);
	}
	
	public int getListSize(){
		return isLocalCommLog() ? 	mCommLogCtrlEvents.getListSize() : 
									mBroadWorksCommLogCtrlEvents.getListSize(); 
	}
	
	public int updateContactNameById(String name, long contactId) {
		return isLocalCommLog() ? 	mCommLogCtrlEvents.updateContactNameById(name, contactId) : 
									mBroadWorksCommLogCtrlEvents.updateContactNameById(name, contactId);
	}
	
	public int updateContactIdByPhoneNumberAndName(String phoneNumber, String name, long contactId) {
		return isLocalCommLog() ? 	mCommLogCtrlEvents.updateContactIdByPhoneNumberAndName(name, phoneNumber, contactId) : 
									mBroadWorksCommLogCtrlEvents.updateContactIdByPhoneNumberAndName(name, phoneNumber, contactId);
	}
	
	public int getMissedCallCount() {
		return isLocalCommLog() ? mCommLogCtrlEvents.getMissedCallCount() : 
								  mBroadWorksCommLogCtrlEvents.getMissedCallCount();
	}
	public void refreshCallList() {
		if (isLocalCommLog()) {
			mCommLogCtrlEvents.refreshCallList();
		} else {
			mBroadWorksCommLogCtrlEvents.refreshCallList();
		}
	}
	
	public void setCallLogFilterType(LocalCommLogController.ECallLogFilterType type) {
		if (isLocalCommLog()) {
			mCommLogCtrlEvents.setCallLogFilterType(type);
		} else {
			mBroadWorksCommLogCtrlEvents.setCallLogFilterType(type);
		}
		// Observers receive the type read back through a fresh routing check, not the argument
		// itself.
		fireOnChangeFilterType(getCallLogFilterType());
	}
	
	public LocalCommLogController.ECallLogFilterType getCallLogFilterType() {
		return isLocalCommLog() ? mCommLogCtrlEvents.getCallLogFilterType() : mBroadWorksCommLogCtrlEvents.getCallLogFilterType();
	}
	
	@Override
	public void setPositionForScreen(int position) {
		// The position is stored in the backend, not here. After a settings switch,
		// getPositionForScreen returns the other backend's stored value, and the same holds for
		// setCommLogDataObject and getCommLogDataObject.
		if (isLocalCommLog()) {
			mCommLogCtrlEvents.setPositionForScreen(position);
		} else {
			mBroadWorksCommLogCtrlEvents.setPositionForScreen(position);
		}
	}

	@Override
	public int getPositionForScreen() {
		return isLocalCommLog() ? 	mCommLogCtrlEvents.getPositionForScreen() : 
									mBroadWorksCommLogCtrlEvents.getPositionForScreen();
	}

	@Override
	public CommLogDataObject getCommLogDataObject() {
		return isLocalCommLog() ? 	mCommLogCtrlEvents.getCommLogDataObject() : 
									mBroadWorksCommLogCtrlEvents.getCommLogDataObject();
	}

	@Override
	public void setCommLogDataObject(CommLogDataObject commLog) {
		if (isLocalCommLog()) {
			mCommLogCtrlEvents.setCommLogDataObject(commLog);
		} else {
			mBroadWorksCommLogCtrlEvents.setCommLogDataObject(commLog);
		}
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> base) {}

	public void createNewLog(ICommLog currentLog){
		if (isLocalCommLog()) {
			mCommLogCtrlEvents.createNewLog(currentLog);
		} else {
			mBroadWorksCommLogCtrlEvents.createNewLog(currentLog);
		}
	}

	@Override
	public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState newState, Object[] args) {
		if (newState.equals(IPhoneUIEvents.EPhoneUIState.eIdle)){
		}
	}

	@Override
	public void onPhoneUIShutdown() {}

	@Override
	public void onNewCommLog(ICommLog currentLog) {
		// Storing comes first, so observers that reload the list on onLogListUpdated already find
		// the new entry.
		createNewLog(currentLog);
		fireOnLogListUpdated();
	}

	@Override
	public void onContactListChanged() {
		// Both contact events map to the same cursor-refresh notification that the backend's
		// onCallLogCursorRefreshed uses.
		fireOnCursorRefreshed();
	}

	@Override
	public void onContactsLoaded() {
		fireOnCursorRefreshed();
	}
	
	@Override
	public void onGoodQualityProven() {}

	@Override
	public void onPktLossInfo(int packetLoss) {}

	@Override
	public void onPoorNetworkQuality(boolean isPoor) {}

	@Override
	public void onLogListUpdated() {
		// Backend list changes are relayed with the same notification that follows onNewCommLog.
		fireOnLogListUpdated();
	}
	
	private boolean isLocalCommLog() {
		// Routing is local unless BroadWorks is enabled and the enterprise call-log setting is on.
		// Example: enabled with BroadWorksEnterpriseCallLog false gives true (local), both on
		// gives false (BroadWorks), and BroadWorks disabled gives local whatever the second
		// setting says.
		return 	!mSettingsCtrl.broadWorksEnabled() || !mSettingsCtrl.getBool(ESetting.BroadWorksEnterpriseCallLog);
	}
	
	@Override
	public void OnCallVideoStateChanged(CallData callData) {}
	
	private void fireOnChangeFilterType(final LocalCommLogController.ECallLogFilterType callLogFilterType) {
		notifyObserver(new INotificationAction<ICommLogUICtrlObserver>() {
			public void execute(ICommLogUICtrlObserver observer) {
				observer.onChangeCallLogFilterType(callLogFilterType);
			}
		});
	}

	@Override
	public void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType connType) {}

	@Override
	public void onSetPhoneNumber(String phoneNumber) {}

	@Override
	public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType connType) {}

	@Override
	public void onSetAddCallPhoneNumber(String phonenumber) {}

	@Override
	public void onWiredHeadsetStateChanged(boolean isHeadsetPlugged) {}

	@Override
	public void onMicrophoneMuteStateChanged() {}

	@Override
	public void OnCallDataUpdated(CallData callData) {}
	
	private void fireOnMissedCallCountChanged(final int missedCallCount) {
		// The count is final so the anonymous action can capture it; observers receive it through
		// onMissedCallListUpdated.
		notifyObserver(new INotificationAction<ICommLogUICtrlObserver>() {
			public void execute(ICommLogUICtrlObserver observer) {
				observer.onMissedCallListUpdated(missedCallCount);
			}
		});
	}

	@Override
	public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState state) {}

	@Override
	public void onNativeCallTerminated() {}

	public int updateNumberType(String number, int type) {
		return isLocalCommLog() ? mCommLogCtrlEvents.updateNumberType(number, type) : 
								  mBroadWorksCommLogCtrlEvents.updateNumberType(number, type);
	}

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that constructs this
	 * object, so that thread must have one, and messages are handled on it. Messages with any
	 * other what value are ignored.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// 100: contacts synchronization finished
			if (msg.what == 100) {
				Log.i("CommLogUICtrl", "Contacts synchronization finished!");
				fireOnLogListUpdated();
			}
		}
	};

	public void onContactDeleted() {}

	@Override
	public ArrayList<ContactIDPhoneNumberPair> checkGenericOnly(CommLogDataObject cLog) {
		// Each check/update pair here and below (generic, Genband, XMPP) routes on every call
		// separately. A settings change between the check and the update therefore sends them to
		// different backends.
		return isLocalCommLog() ? mCommLogCtrlEvents.checkGenericOnly(cLog) :
								  mBroadWorksCommLogCtrlEvents.checkGenericOnly(cLog);
	}


	@Override
	public int updateGenericList(ArrayList<ContactIDPhoneNumberPair> list, CommLogDataObject cLog) {
		return isLocalCommLog() ? mCommLogCtrlEvents.updateGenericList(list, cLog) :
								  mBroadWorksCommLogCtrlEvents.updateGenericList(list, cLog);
	}

	@Override
	public List<GenbandContactDataObject> checkGenbandOnly(CommLogDataObject cLog) {
		return isLocalCommLog() ? mCommLogCtrlEvents.checkGenbandOnly(cLog) :
								  mBroadWorksCommLogCtrlEvents.checkGenbandOnly(cLog);
	}

	@Override
	public int updateGenband(List<GenbandContactDataObject> list, CommLogDataObject cLog) {
		return isLocalCommLog() ? mCommLogCtrlEvents.updateGenband(list, cLog) :
			mBroadWorksCommLogCtrlEvents.updateGenband(list, cLog);
	}

	@Override
	public void onCallLogCursorRefreshed(){
		fireOnCursorRefreshed();
	}

	void fireOnCursorRefreshed() {
		notifyObserver(new INotificationAction<ICommLogUICtrlObserver>() {
			public void execute(ICommLogUICtrlObserver observer) {
				observer.onCallLogCursorRefreshed();
			}
		});
	}

	@Override
	public String getNumberWithDomain(CommLogDataObject model) {
		// With and without domain are separate backend calls, each routed on its own, so both
		// forms come from the same backend only while the settings hold.
		return isLocalCommLog() ? mCommLogCtrlEvents.getNumberWithDomain(model) :
				mBroadWorksCommLogCtrlEvents.getNumberWithDomain(model);
	}

	@Override
	public String getNumberWithoutDomain(CommLogDataObject model) {
		return isLocalCommLog() ? mCommLogCtrlEvents.getNumberWithoutDomain(model) :
				mBroadWorksCommLogCtrlEvents.getNumberWithoutDomain(model);
	}

	@Override
	public ArrayList<XmppBuddy> checkXMPPBuddiesOnly(CommLogDataObject cLog) {
		return isLocalCommLog() ? mCommLogCtrlEvents.checkXMPPBuddiesOnly(cLog) :
				mBroadWorksCommLogCtrlEvents.checkXMPPBuddiesOnly(cLog);
	}

	@Override
	public int updateXMPPBuddies(ArrayList<XmppBuddy> list, CommLogDataObject cLog) {
		return isLocalCommLog() ? mCommLogCtrlEvents.updateXMPPBuddies(list, cLog) :
				mBroadWorksCommLogCtrlEvents.updateXMPPBuddies(list, cLog);
	}

	@Override
	public CommLogDataObject getLastMissedCall() {
		return isLocalCommLog() ? mCommLogCtrlEvents.getLastMissedCall() :
				mBroadWorksCommLogCtrlEvents.getLastMissedCall();
	}
}
