/*
 * Gives UI code access to contact syncing. Sync requests, the in-progress flag and the last sync
 * time are forwarded to the sync controller, and that controller's start and completion callbacks
 * are relayed to the UI observers. It registers itself with the sync controller's observable on
 * construction, and its shutdown hooks do nothing.
 */
package com.lanvino.voip.uicontroller.nabsync;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.nabsync.INabSyncCtrlActions;
import com.lanvino.common.controller.nabsync.INabSyncCtrlObserver;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

public class NabSyncUICtrl extends SpecUICtrl<INabSyncUICtrlObserver, INabSyncUICtrlActions, INabSyncUICtrlActions.ENabSyncUIState>
        implements INabSyncUICtrlActions,
        INabSyncCtrlObserver,
        IUIBaseType.NabSyncInterface {
    private IController mController;
    private INabSyncCtrlActions mNabSyncController;

    public NabSyncUICtrl(IController ctrl, IUIController uiCtrl) {
        super();

        mController = ctrl;
        // Caches the sync controller's actions; the cast throws a ClassCastException if that
        // events object does not implement INabSyncCtrlActions.
        mNabSyncController = (INabSyncCtrlActions) mController.getNabSyncCtrl().getEvents();
        // Attaching this object lets the sync controller call back into it.
        mController.getNabSyncCtrl().getObservable().attachObserver(this);
    }

    @Override
    public INabSyncUICtrlActions getUICtrlEvents() {
        return this;
    }

    @Override
    public void onUiCtrlShutDown() {

    }

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrlBase) {

    }

    @Override
    public void onSyncStarted() {
        notifyObserver(new INotificationAction<INabSyncUICtrlObserver>() {
            @Override
            public void execute(INabSyncUICtrlObserver observer) {
                observer.onSyncStarted();
            }
        });
    }

    @Override
    public void onSyncComplete(final boolean success, final String reason) {
        // success and reason are final so the anonymous action can capture them and pass them
        // unchanged to the UI observers.
        notifyObserver(new INotificationAction<INabSyncUICtrlObserver>() {
            @Override
            public void execute(INabSyncUICtrlObserver observer) {
                observer.onSyncComplete(success, reason);
            }
        });
    }

    @Override
    public void syncContacts(NabSyncController.NabSyncTrigger sourceOfSyncTrigger) {
        // The trigger source is passed through unchanged, so what happens when a sync is already
        // running is decided by the sync controller.
        mNabSyncController.syncContacts(sourceOfSyncTrigger);
    }

    @Override
    public boolean isSyncInProgress() {
        return mNabSyncController.isSyncInProgress();
    }

    @Override
    public long getLastSyncTime() {
        return mNabSyncController.getLastSyncTime();
    }
}
