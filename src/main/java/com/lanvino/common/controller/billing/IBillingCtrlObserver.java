/*
 * Callbacks of the billing controller: an item's purchased state changed, or a billing
 * notification waits to be shown.
 */
package com.lanvino.common.controller.billing;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IBillingCtrlObserver extends IRealCtrlObserver {
	void onItemPurchasedStateChange(EBillingItem item, boolean isPurchased);
	void onBillingNotificationPending();
}
