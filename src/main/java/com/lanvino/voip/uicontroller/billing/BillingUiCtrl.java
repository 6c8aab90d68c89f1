/*
 * Sits between the UI and the billing real controller in both directions. Action calls from the UI
 * (purchase, queries, notification suppression, activity results) are forwarded unchanged to the
 * billing controller's events object. The billing controller's observer callbacks are re-broadcast
 * to this UI controller's own observers through notifyObserver. The billing controller is looked
 * up from the main controller and observed from construction; onRCShuttingDown clears both
 * references, so the forwarding methods are usable only before that callback.
 */
package com.lanvino.voip.uicontroller.billing;

import android.content.Context;
import android.content.Intent;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.billing.BillingNotification;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

public class BillingUiCtrl extends SpecUICtrl<IBillingUiCtrlObserver, IBillingUiCtrlActions, IBillingUiCtrlActions.EBillingUiCtrlState>
implements IBillingCtrlObserver, IUIBaseType.Billing, IBillingUiCtrlActions 
{
    private IRealCtrlBase<IControllerObserver, IController> mCtrl;
    private IRealCtrlBase<IBillingCtrlObserver, IBillingCtrlActions> mBillingController;
    
    public BillingUiCtrl(IUIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> mainCtrl)
    {
        super();
        // Starts in eIdle, the only value EBillingUiCtrlState defines; nothing in this class
        // changes it afterwards.
        mState = EBillingUiCtrlState.eIdle;
        
        mCtrl = mainCtrl;
        mBillingController = mCtrl.getEvents().getBillingCtrl();
        // This registration is what routes onItemPurchasedStateChange and
        // onBillingNotificationPending into this object.
        mBillingController.getObservable().attachObserver(this);

    }

    @Override
    public IBillingUiCtrlActions getUICtrlEvents() {
        return this;
    }

    @Override
    public void onUiCtrlShutDown() {
    }

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> rc) 
    {
        // Nulls both references; every forwarding method below needs mBillingController, so they
        // may only be called before this point.
        mCtrl = null;
        mBillingController = null;
    }
    
    @Override
    public boolean isPurchased(EBillingItem item) 
    {
        return mBillingController.getEvents().isPurchased(item);
    }

    @Override
    public void purchase(EBillingItem item, Context context)
    {
        mBillingController.getEvents().purchase(item, context);
    }
    
    @Override
    public Boolean isBillingSupported()
    {
        return mBillingController.getEvents().isBillingSupported();
    }

    @Override
    public BillingNotification getPendingNotification() 
    {
        return mBillingController.getEvents().getPendingNotification();
    }

    @Override
    public void supressNotifications(BillingNotification.EBillingNotificationType type, boolean supress)
    {
        mBillingController.getEvents().supressNotifications(type, supress);
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Passes the Activity result through untouched; the returned flag is whatever the billing
        // controller reports.
        return mBillingController.getEvents().handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemPurchasedStateChange(final EBillingItem item, final boolean purchased) 
    {
        fireOnItemPurchasedStateChange(item, purchased);
    }

    @Override
    public void onBillingNotificationPending() 
    {
        fireOnBillingNotificationPending();
    }

    /**
     * Wraps the callback in an INotificationAction so notifyObserver can apply it to the UI
     * observers; item and purchased are final because the anonymous class captures them.
     */
    private void fireOnItemPurchasedStateChange(final EBillingItem item, final boolean purchased)
    {
        notifyObserver(new INotificationAction<IBillingUiCtrlObserver>()
        {
            @Override
            public void execute(IBillingUiCtrlObserver observer) 
            {
                observer.onItemPurchasedStateChange(item, purchased);
            }
        });
    }

    /**
     * Same pattern with no arguments; BillingUiNotificationObserver reacts to it by posting its
     * show-dialog runnable to the main thread.
     */
    private void fireOnBillingNotificationPending()
    {
        notifyObserver(new INotificationAction<IBillingUiCtrlObserver>()
        {
            @Override
            public void execute(IBillingUiCtrlObserver observer) 
            {
                observer.onBillingNotificationPending();
            }
        });
    }
}
