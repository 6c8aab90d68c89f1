package com.lanvino.voip.uicontroller.billing;

import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the billing UI controller: purchases and pending billing notifications.
 */
public interface IBillingUiCtrlObserver extends IUICtrlObserver {
	void onItemPurchasedStateChange(EBillingItem item, boolean purchased);
	void onBillingNotificationPending();
}
