/*
 * Sits between the Facebook controller and UI observers. The constructor caches the controller's
 * action interface and attaches as its observer. UI calls for login, logout, memory clearing and
 * status checks are forwarded unchanged. Login-state and publish callbacks are rebroadcast to UI
 * observers through notifyObserver, while friend-status deliveries are only logged. The
 * registration made in the constructor is undone in onUiCtrlShutDown, which reaches the observable
 * through mController, so that reference is kept after the real controller shuts down.
 */
package com.lanvino.voip.uicontroller.facebook;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.facebook.FacebookController;
import com.lanvino.common.controller.facebook.IFacebookCtrlActions;
import com.lanvino.common.controller.facebook.IFacebookCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

/**
 *	User Interface controller to the Facebook Manager
 */
public class FacebookUiCtrl 
		extends SpecUICtrl<IFacebookUiCtrlObserver, IFacebookUiCtrlEvents, IFacebookUiCtrlEvents.EFacebookUiState>
		implements IFacebookCtrlObserver, IUIBaseType.Facebook, IFacebookUiCtrlEvents, IFacebookUiCtrlObserver {
	
	private final String LOG_TAG = "FacebookUiCtrl";
	
	/**
	 * Kept for the life of this object because onUiCtrlShutDown reaches the observable through it;
	 * onRCShuttingDown leaves it set.
	 */
	private IRealCtrlBase<IControllerObserver, IController> mController;
	/**
	 * Cached action interface that every event method below forwards to.
	 */
	private IFacebookCtrlActions mFacebookController;
	
	public FacebookUiCtrl(IUIController aCtrl, final IRealCtrlBase<IControllerObserver, IController> aController) {
		super();
		mController = aController;
		mFacebookController = mController.getEvents().getFacebookCtrl().getEvents();
		mController.getEvents().getFacebookCtrl().getObservable().attachObserver(this);
	}
	
	@Override
	public IFacebookUiCtrlEvents getUICtrlEvents() {
		return this;
	}


	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aCtrl) {
		// do nothing
	}
	
	@Override
	public void onUiCtrlShutDown() {
		// Undoes the attachObserver from the constructor so the Facebook controller stops calling
		// back into this object.
		mController.getEvents().getFacebookCtrl().getObservable().detachObserver(this);
	}
	
	//----------- Events -----------------
	
	@Override
	public void clearMemory() {
		mFacebookController.clearMemory();
	}

	@Override
	public boolean isLoggedIn() {
		return mFacebookController.isLoggedIn();
	}
	
	@Override
	public boolean isFacebookAppInstalled(Context aContext) {
		return mFacebookController.isFacebookAppInstalled(aContext);
	}

	
	@Override
	public void doLogout() {
		mFacebookController.doLogout();
	}

	@Override
	public void doLogin(Activity aActivity) {
		mFacebookController.doLogin(aActivity);
	}
	
	//----------- Observer -----------------
	
	@Override
	public void onFacebookLoginStateChanged() {
		Log.d(LOG_TAG, "onFacebookLoginStateChanged()");
		fireOnFacebookLoginStateChanged();
	}

	@Override
	public void onFacebookPublishCompleted(FacebookController.FacebookPublishState aState) {
		Log.d(LOG_TAG, "onFacebookPublishCompleted");
		fireOnFacebookPublishCompleted(aState);
	}

	@Override
	public void onFacebookFriendStatusesDelivered() {
		// Logged only; the UI observer interface has no method for this event, so nothing is
		// rebroadcast.
		Log.d(LOG_TAG, "onFacebookFriendStatusesDelivered");
	}
	
	//------------ Notifications ----------------
	
	private void fireOnFacebookLoginStateChanged() {
		notifyObserver(new INotificationAction<IFacebookUiCtrlObserver>() {
			@Override
			public void execute(IFacebookUiCtrlObserver aObserver) {
				aObserver.onFacebookLoginStateChanged();
			}
		});
	}
	
	/**
	 * The state is final so the anonymous action can capture it and pass the same value to each
	 * observer it is run on.
	 */
	private void fireOnFacebookPublishCompleted(final FacebookController.FacebookPublishState aState) {
		notifyObserver(new INotificationAction<IFacebookUiCtrlObserver>() {
			@Override
			public void execute(IFacebookUiCtrlObserver aObserver) {
				aObserver.onFacebookPublishCompleted(aState);
			}
		});
	}
	
}
