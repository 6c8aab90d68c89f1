/*
 * Bridges the E911 address controller and UI observers. The constructor caches the controller's
 * event interface and registers as its observer. Address-changed callbacks are rebroadcast to UI
 * observers, and UI requests are forwarded to the cached interface: the formatted address, a new
 * address request, or a finished web page load. Shutdown is split over two hooks, and detaching
 * depends on the real-controller reference still being set.
 */
package com.lanvino.voip.uicontroller.e911;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.e911.IE911AddressManagementCtrlEvents;
import com.lanvino.common.controller.e911.IE911AddressManagementCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

public class E911AddressManagementUICtrl extends SpecUICtrl<IE911AddressManagementUICtrlObserver, IE911AddressManagementUICtrlActions, IE911AddressManagementUICtrlActions.E911AddressManagementUiState>
        implements IE911AddressManagementCtrlObserver, IUIBaseType.E911AddressManagement, IE911AddressManagementUICtrlActions {

    private IController mCtrl;
    private IUIController mUICtrl;
    private IE911AddressManagementCtrlEvents mE911AddressManagementController;

    public E911AddressManagementUICtrl(IController aCtrl, IUIController aUICtrl) {
        super();
        mCtrl = aCtrl;
        mUICtrl = aUICtrl;
        mE911AddressManagementController = mCtrl.getE911AddressCtrl().getEvents();
        mCtrl.getE911AddressCtrl().getObservable().attachObserver(this);
    }

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aCtrl) {
        // Clearing both references leaves later forwarding calls with no controller to reach, and
        // makes onUiCtrlShutDown skip detaching.
        mCtrl = null;

        mE911AddressManagementController = null;
    }

    @Override
    public void onUiCtrlShutDown() {
        // Guarded because onRCShuttingDown may already have cleared mCtrl; in that case the
        // observer is left attached.
        if (mCtrl != null) {
            mCtrl.getE911AddressCtrl().getObservable().detachObserver(this);
        }
    }

    @Override
    public IE911AddressManagementUICtrlActions getUICtrlEvents() {
        return this;
    }

    @Override
    public void onE911AddressUpdated() {
        fireOnE911AddressUpdated();
    }

    protected void fireOnE911AddressUpdated() {
        // Hands notifyObserver an action that calls onE911AddressUpdated on whichever observer it
        // is applied to.
        notifyObserver(new INotificationAction<IE911AddressManagementUICtrlObserver>() {
            @Override
            public void execute(IE911AddressManagementUICtrlObserver aObserver) {
                aObserver.onE911AddressUpdated();
            }
        });

    }

    @Override
    public String getFormattedE911Address() {
        return mE911AddressManagementController.getFormattedE911Address();
    }

    @Override
    public void requestE911Address() {
        mE911AddressManagementController.requestE911Address();
    }

    @Override
    public void webViewFinishedLoading(String aPageURL, String aPageTitle) {
        // Only the title is logged; the URL is passed on without being logged.
        Log.d("E911UICtrl", "Page Title is: " + aPageTitle);
        mE911AddressManagementController.webViewFinishedLoading(aPageURL, aPageTitle);
    }
}
