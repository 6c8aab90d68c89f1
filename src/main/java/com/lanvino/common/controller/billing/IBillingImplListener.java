package com.lanvino.common.controller.billing;

/**
 * What a billing implementation reports back to BillingCtrl.
 */
public interface IBillingImplListener {
	void onItemPurchasedStateChange(EBillingItem item, boolean purchased);
	void onResetAllItemsPurchasedState();
	void onBillingSupportedResult(boolean supported);
	void onBillingNotification(BillingNotification notification);
}
