/*
 * Declares the billing actions the UI may invoke through the billing UI controller, which forwards
 * each to the billing real controller, together with that controller's single UI state.
 */
package com.lanvino.voip.uicontroller.billing;

import android.content.Context;
import android.content.Intent;

import com.lanvino.common.controller.billing.BillingNotification;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface IBillingUiCtrlActions extends IUICtrlEvents
{
    public enum EBillingUiCtrlState implements IUIStateEnum
    {
        /**
         * The only state; BillingUiCtrl sets it at construction.
         */
        eIdle
    }
    
    boolean isPurchased(EBillingItem item);

    void purchase(EBillingItem item, Context context);

    Boolean isBillingSupported();

    BillingNotification getPendingNotification();

    void supressNotifications(BillingNotification.EBillingNotificationType type, boolean supress);
    
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

}
