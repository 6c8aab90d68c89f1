/*
 * Operations callers run on the billing controller: checking ownership and store support, starting
 * purchases, draining queued notices, muting notice types and passing on activity results.
 */
package com.lanvino.common.controller.billing;

import android.content.Context;
import android.content.Intent;

/**
 * Interface for actions that can be performed on the BillingCtrl.
 */
public interface IBillingCtrlActions {
	
	public boolean isPurchased(EBillingItem item);
	public void purchase(EBillingItem item, Context context);
	public Boolean isBillingSupported();
	public BillingNotification getPendingNotification();
	public void supressNotifications(BillingNotification.EBillingNotificationType type, boolean suppress);
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
