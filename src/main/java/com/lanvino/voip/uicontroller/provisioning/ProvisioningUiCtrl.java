/*
 * Sits between the screens and the provisioning controller. getLoginState, logIn and logOut
 * forward straight to the controller's actions. The controller's error and login-state callbacks,
 * plus showRegeventDialog, are wrapped in notification actions for the UI observers. The
 * constructor attaches this object to the provisioning controller reached through the main
 * controller's events, and onUiCtrlShutDown detaches it. Beyond that controller reference the
 * class keeps no state.
 */
package com.lanvino.voip.uicontroller.provisioning;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

/**
 * UI side of the provisioning controller: passes login and logout on and reports the
 * controller's login state changes and errors to the screens.
 */
public class ProvisioningUiCtrl extends SpecUICtrl<IProvisioningUiCtrlObserverCallMgmt, IProvisioningUiCtrlActions, IProvisioningUiCtrlActions.EProvisioningUiState>
		implements IProvisioningCtrlObserver, IUIBaseType.Provisioning, IProvisioningUiCtrlActions {
	/**
	 * Taken from ctrl.getEvents() in the constructor. Every forwarded call and the detach at
	 * shutdown go through it.
	 */
	private IRealCtrlBase<IProvisioningCtrlObserver, IProvisioningCtrlActions> mProvisioningCtrl;

	/**
	 * uiCtrl is not used; only ctrl is read.
	 */
	public ProvisioningUiCtrl(UIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> ctrl) {
		super();
		mProvisioningCtrl = ctrl.getEvents().getProvisioningCtrl();
		mProvisioningCtrl.getObservable().attachObserver(this);
	}

	@Override
	public IProvisioningUiCtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mProvisioningCtrl.getObservable().detachObserver(this);
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrl) {
	}

	@Override
	public EProvisioningLoginState getLoginState() {
		return mProvisioningCtrl.getEvents().getLoginState();
	}

	@Override
	public void logIn(String username, String password, String serverUrl, boolean reportErrors) {
		mProvisioningCtrl.getEvents().logIn(username, password, serverUrl, reportErrors);
	}

	@Override
	public void logOut() {
		mProvisioningCtrl.getEvents().logOut();
	}

	/**
	 * Asks the observers to tell the user that the server ended the registration (logged out).
	 */
	public void showRegeventDialog() {
		// Observers are typed as IProvisioningUiCtrlObserverCallMgmt, so this class never sends
		// the onLocaleChanged callback of IProvisioningUiCtrlObserver.
		notifyObserver(new INotificationAction<IProvisioningUiCtrlObserverCallMgmt>() {
			@Override
			public void execute(IProvisioningUiCtrlObserverCallMgmt observer) {
				observer.showRegeventDialog();
			}
		});
	}

	@Override
	public void onProvisioningError(final ProvisioningError error) {
		// error is final so the anonymous action can capture it, and it reaches observers
		// unchanged.
		notifyObserver(new INotificationAction<IProvisioningUiCtrlObserverCallMgmt>() {
			@Override
			public void execute(IProvisioningUiCtrlObserverCallMgmt observer) {
				observer.onProvisioningError(error);
			}
		});
	}

	@Override
	public void onProvisioningLoginStateChanged(final EProvisioningLoginState state) {
		notifyObserver(new INotificationAction<IProvisioningUiCtrlObserverCallMgmt>() {
			@Override
			public void execute(IProvisioningUiCtrlObserverCallMgmt observer) {
				observer.onProvisioningLoginStateChanged(state);
			}
		});
	}
}
