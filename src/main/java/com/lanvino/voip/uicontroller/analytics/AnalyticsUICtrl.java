/*
 * Bridges the UI layer to the analytics controller: the constructor fetches the controller's
 * action interface and registers this object as its observer, and collectAnalyticsData forwards
 * each event type straight to that interface. On real-controller shutdown the observer is detached
 * and the action reference is cleared, so forwarding works only between construction and that
 * callback.
 */
package com.lanvino.voip.uicontroller.analytics;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlActions;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

public class AnalyticsUICtrl extends SpecUICtrl<IAnalyticsUICtrlObserver, IAnalyticsUICtrlActions, IAnalyticsUICtrlActions.EAnalyticsUIState>
implements IAnalyticsCtrlObserver,
IUIBaseType.AnalyticsInterface, IAnalyticsUICtrlActions 
{
    private IController mController;
    private IUIController mUIController;
    private IAnalyticsCtrlActions mAnalyticsController;

    public AnalyticsUICtrl(IController ctrl, IUIController uiCtrl) 
    {
        super();
        mController = ctrl;
        mUIController = uiCtrl;
        // Cached once here; collectAnalyticsData relies on it being non-null until
        // onRCShuttingDown clears it.
        mAnalyticsController = mController.getAnalyticsCtrl().getEvents();
        mController.getAnalyticsCtrl().getObservable().attachObserver(this);
    }
    
    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> rc) 
    {
        mController.getAnalyticsCtrl().getObservable().detachObserver(this);       
        mAnalyticsController = null;
    }

    @Override
    public IAnalyticsUICtrlActions getUICtrlEvents() 
    {
        // The UI controller is its own action interface, so callers get this same instance back.
        return this;
    }

    @Override
    public void onUiCtrlShutDown() {
    }

    @Override
    public void collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents eventType) 
    {
        mAnalyticsController.collectAnalyticsData(eventType);
    }
}
