/*
 * Connects the SMS sync controller to its screens. Screens start or pause a sync through this
 * object, and the controller's outcome callbacks are passed on as started, succeeded, failed or
 * paused. A start is announced right after the controller is asked, without waiting for it, and a
 * resume is announced the same way as a start. The controller's thread and message retrieval
 * callbacks are not passed on.
 */
package com.lanvino.voip.uicontroller.im.rogers;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlActions;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlObserver;
import com.lanvino.common.controller.im.rogers.SmsSyncController;
import com.lanvino.common.controller.im.rogers.xml.SmsMessagesParsedResult;
import com.lanvino.common.controller.im.rogers.xml.SmsThreadsParsedResult;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

/**
 * UI side of the SMS sync controller: starts and pauses the sync and tells the IM screens how a
 * sync run goes.
 */
public class SmsSyncUICtrl extends SpecUICtrl<ISmsSyncUICtrlObserver, ISmsSyncUICtrlActions, ISmsSyncUICtrlActions.ESmsSyncUIState>
		implements ISmsSyncCtrlObserver, IUIBaseType.SmsSyncInterface, ISmsSyncUICtrlActions {
	/**
	 * Real controller; this object attaches to its observable in the constructor and detaches in
	 * onUiCtrlShutDown.
	 */
	private IRealCtrlBase<ISmsSyncCtrlObserver, ISmsSyncCtrlActions> mSmsSyncCtrl;

	public SmsSyncUICtrl(UIController uiController, IController controller) {
		super();
		mSmsSyncCtrl = controller.getSmsSyncCtrl();
		mSmsSyncCtrl.getObservable().attachObserver(this);
	}

	@Override
	public ISmsSyncUICtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mSmsSyncCtrl.getObservable().detachObserver(this);
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrl) {
	}

	@Override
	public void startSmsSync() {
		// The started notice goes out right after this request, whatever the controller does next;
		// a later failure arrives separately as onSmsSyncFailed.
		mSmsSyncCtrl.getEvents().startSmsSync();
		fireOnSmsSyncStarted();
	}

	@Override
	public void pauseSmsSync() {
		// No notice is sent here; screens hear of the pause only when the controller calls
		// onSmsSyncPaused.
		mSmsSyncCtrl.getEvents().pauseSmsSync();
	}

	@Override
	public void onMainActStopped() {
		// Stopping the main activity pauses the sync the same way a screen's pause request does.
		pauseSmsSync();
	}

	@Override
	public void onSmsThreadsRetrieved(SmsThreadsParsedResult response) {
	}

	@Override
	public void onSmsMessagesOlderOrEqualRetrieved(SmsMessagesParsedResult response, String threadId) {
	}

	@Override
	public void onFailedToRetrieveSmsMessagesOlderOrEqual(String threadId) {
	}

	@Override
	public void onSmsSyncFailed(SmsSyncController.ESmsSyncFailureReason reason) {
		// The failure reason is dropped; screens only learn that the sync failed.
		notifyObserver(new INotificationAction<ISmsSyncUICtrlObserver>() {
			@Override
			public void execute(ISmsSyncUICtrlObserver observer) {
				observer.onSmsSyncFailed();
			}
		});
	}

	@Override
	public void onSmsSyncSucceeded() {
		notifyObserver(new INotificationAction<ISmsSyncUICtrlObserver>() {
			@Override
			public void execute(ISmsSyncUICtrlObserver observer) {
				observer.onSmsSyncSucceeded();
			}
		});
	}

	@Override
	public void onSmsSyncPaused() {
		notifyObserver(new INotificationAction<ISmsSyncUICtrlObserver>() {
			@Override
			public void execute(ISmsSyncUICtrlObserver observer) {
				observer.onSmsSyncPaused();
			}
		});
	}

	@Override
	public void onSmsSyncResumed() {
		// Screens get no separate resume event; they receive onSmsSyncStarted again.
		fireOnSmsSyncStarted();
	}

	private void fireOnSmsSyncStarted() {
		notifyObserver(new INotificationAction<ISmsSyncUICtrlObserver>() {
			@Override
			public void execute(ISmsSyncUICtrlObserver observer) {
				observer.onSmsSyncStarted();
			}
		});
	}
}
