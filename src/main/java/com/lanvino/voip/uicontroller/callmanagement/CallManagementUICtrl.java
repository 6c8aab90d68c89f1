/*
 * Adapts the call-management controller for the UI layer. It registers as the controller's
 * observer, and also as the provisioning UI controller's observer when the FeatureProvisioning
 * setting is on. Queries and web-view events go down to the controller, and active-rule and
 * web-view refresh events go up to this object's UI observers. The controller reference fetched in
 * the constructor is used by the delegating methods and cleared in onRCShuttingDown, so those
 * methods work only between construction and shutdown. A single flag links provisioning logout to
 * one blocked-number web-view refresh on the next login.
 */
package com.lanvino.voip.uicontroller.callmanagement;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlEvents;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlObserver;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserverCallMgmt;

public class CallManagementUICtrl extends SpecUICtrl<ICallManagementUICtrlObserver, ICallManagementUICtrlActions, ICallManagementUICtrlActions.ECallManagementUIState> implements ICallManagementCtrlObserver, IUIBaseType.CallManagementinterface, ICallManagementUICtrlActions, IProvisioningUiCtrlObserverCallMgmt{

	private IController mCtrl;
	private ICallManagementCtrlEvents mCallManagementController;
	private IUIController mUiCtrl;
	private CallManagementItem mCallManagementItem;
	/**
	 * Set by a LoggedOut event and cleared after the refresh on the following LoggedIn. It starts
	 * false, so a first login with no prior logout triggers no refresh.
	 */
	private boolean mWebviewRefreshRequired = false;

	public CallManagementUICtrl(IController ctrl, IUIController uiCtrl){
		mCtrl = ctrl;
		mUiCtrl = uiCtrl;
		mCallManagementController = mCtrl.getCallManagementCtrl().getEvents();
		// Registering here is what lets the controller's callbacks reach this object;
		// onRCShuttingDown detaches it again.
		mCtrl.getCallManagementCtrl().getObservable().attachObserver(this);
		if(mUiCtrl.getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureProvisioning)){
			mUiCtrl.getProvisioningUICBase().getObservable().attachObserver(this);
		}
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> base) {
		mCtrl.getCallManagementCtrl().getObservable().detachObserver(this);
		// After this, getItem, hasActiveRule, webViewFinishedLoading, requestActiveRule and the
		// login handler would dereference null, so none of them may run past shutdown.
		mCallManagementController = null;
		// The same setting decides both detaching and attaching, so the two calls pair up as long
		// as the setting has not changed in between.
		if (mUiCtrl.getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureProvisioning)) {
			mUiCtrl.getProvisioningUICBase().getObservable().detachObserver(this);
		}
	}
	
	@Override
	public ICallManagementUICtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {}

	// A matching top-level item is returned at once; otherwise the last matching sub-item wins.
	@Override
	public CallManagementItem getItem(String name){
		CallManagementItem foundItem = null;
		for(CallManagementItem item : mCallManagementController.getItems()){
			// A null name matches nothing, because equalsIgnoreCase(null) is false, and the method
			// then returns null. A later top-level match still wins over a sub-item found earlier,
			// because it returns before the loop ends.
			if(item.getName().equalsIgnoreCase(name)){
				return item;
			}else{
				if(item.hasSubItems()){
					for(CallManagementItem subItem : item.getSubItems()){
						if(subItem.getName().equalsIgnoreCase(name)){
							foundItem = subItem;
							break;
						}
					}
				}
			}
		}
		return foundItem;
	}

	@Override
	public boolean hasActiveRule(){
		return mCallManagementController.hasActiveRule();
	}

	@Override
	public void webViewFinishedLoading(String currentUrl, String pageTitle){
		Log.d("CallManagementUICtrl", "Page Title is: " + pageTitle);
		mCallManagementController.webViewFinishedLoading(currentUrl, pageTitle);
	}

	@Override
	public void onActiveRuleUpdated(final boolean isFromTitleHash) {
		// The flag from the controller reaches the UI observers unchanged.
		fireOnActiveRuleUpdated(isFromTitleHash);
	}
	protected void fireOnActiveRuleUpdated(final boolean isFromTitleHash) {
		notifyObserver(new INotificationAction<ICallManagementUICtrlObserver>() {
			@Override
			public void execute(ICallManagementUICtrlObserver observer) {
				observer.onActiveRuleUpdated(isFromTitleHash);
			}
		});
	}

	@Override
	public void requestActiveRule(){
		mCallManagementController.requestActiveRule();
	}

	@Override
	public CallManagementItem getCallManagementItem() {
		// The item lives only in this field; nothing here passes it to the controller.
		return mCallManagementItem;
	}

	@Override
	public void setCallManagementItem(CallManagementItem item) {
		mCallManagementItem = item;
	}

	@Override
	public void onRefreshWebView(final CallManagementItem item) {
		// Relays the controller's refresh request, with its item, to the UI observers.
		notifyObserver(new INotificationAction<ICallManagementUICtrlObserver>() {

			@Override
			public void execute(ICallManagementUICtrlObserver observer) {
				observer.onRefreshWebview(item);
			}
		});
	}
	@Override
	public void onProvisioningError(ProvisioningError err) {

	}


	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState state) {
		// Trace: LoggedOut sets the flag, the next LoggedIn calls refreshBlockedNumberWebView once
		// and clears the flag, and a second LoggedIn then does nothing. Any other state leaves the
		// flag as it is.
		if(state == EProvisioningLoginState.LoggedIn) {
			if(mWebviewRefreshRequired){
				mCallManagementController.refreshBlockedNumberWebView();
				mWebviewRefreshRequired = false;
			}

		} else if (state == EProvisioningLoginState.LoggedOut) {
			mWebviewRefreshRequired = true;
		}
	}

	@Override
	public void showRegeventDialog() {

	}

}
