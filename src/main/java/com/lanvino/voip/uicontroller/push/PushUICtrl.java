/*
 * Bridges the UI layer to the push controller taken from the IController. The constructor caches
 * the push controller's action interface and registers this object as its observer. The action
 * methods pass each call unchanged to that cached interface. The observer callback answers a
 * push-initiated shutdown by stopping the VoIP service. onUiCtrlShutDown removes the registration
 * made in the constructor, so the two must stay paired or callbacks keep arriving after teardown.
 */
package com.lanvino.voip.uicontroller.push;

import android.util.Log;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.push.IPushCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

public class PushUICtrl extends SpecUICtrl<IPushUICtrlObserver, IPushUICtrlActions, IPushUICtrlActions.EPushUIState> implements
		IPushCtrlObserver, IUIBaseType.PushInterface, IPushUICtrlActions, IPushUICtrlObserver {

	private IController mController;

	private IPushCtrlActions mPushCtrl;

	public PushUICtrl(IController controller, IUIController uiController) {
		Log.d("PushUICtrl", "Creating Push UI Controller");
		mController = controller;
		
		// The actions reference is read once here, and every later forward uses this cached object
		// instead of asking the controller again.
		mPushCtrl = mController.getPushCtrl().getEvents();
		mController.getPushCtrl().getObservable().attachObserver(this);
	}

	@Override
	public void saveGcmRegistrationId(String GcmRegistrationId, int loginID) {
		mPushCtrl.saveGcmRegistrationId(GcmRegistrationId, loginID);
	}

	@Override
	public String getGcmRegistrationId(int loginId) {
		return mPushCtrl.getGcmRegistrationId(loginId);
	}
	
	@Override
	public void registerToPushServer(boolean force) {
		mPushCtrl.registerToPushServer(force);
	}
	
	@Override
	public void prepareAppShutdown(){
		mPushCtrl.prepareAppShutdown();
	}

	// Methods from IPushCtrlObserver

	@Override
	public void onPushInitiatedShutdown() {
		// The null check skips the kill when no service instance is available, rather than
		// throwing.
		if(BriaVoipService.Instance()!=null){
			BriaVoipService.Instance().killService();
		}
	}

	// Methods from IUICtrlBase

	@Override
	public IPushUICtrlActions getUICtrlEvents() {
		return this; 
	}

	@Override
	public void onUiCtrlShutDown() {
		// This guard tolerates a missing push controller at shutdown, while the constructor has no
		// such guard and would throw in that case.
		if (mController.getPushCtrl() != null) {
			mController.getPushCtrl().getObservable().detachObserver(this);
		}
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRConly) {
		// nothing to do here
	}



}
