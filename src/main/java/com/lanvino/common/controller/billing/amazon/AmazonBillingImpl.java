package com.lanvino.common.controller.billing.amazon;

import android.content.Context;
import android.content.Intent;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingImpl;
import com.lanvino.common.controller.billing.IBillingImplListener;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Log;

/**
 * Amazon Appstore in-app purchasing. Registers with the Appstore's purchasing service, asks it
 * for the items the user owns each time the main screen comes back (onActivityResumed) and buys
 * through it. Product ids (SKUs) are the item names.
 */
public class AmazonBillingImpl implements IBillingImpl, PurchasingListener {

	private IBillingImplListener mListener;

	@Override
	public void create(Context context, ISettingsCtrlActions settingsCtrl, IBillingImplListener listener) {
		mListener = listener;
		PurchasingService.registerListener(context, this);
	}

	@Override
	public void destroy() {
	}

	public void onActivityResumed() {
		PurchasingService.getPurchaseUpdates(true);
	}

	@Override
	public void purchase(EBillingItem item, Context context) {
		PurchasingService.purchase(item.name());
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Items with a receipt that is not cancelled are purchased, all others are revoked.
	 */
	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
		mListener.onBillingSupportedResult(status != PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED);
		if( status != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL ) {
			Log.d("AmazonBillingImpl", "onPurchaseUpdatesResponse - " + status);
			return;
		}
		for( EBillingItem item : EBillingItem.values() ) {
			boolean owned = false;
			for( Receipt receipt : response.getReceipts() )
				owned |= receipt.getSku().equals(item.name()) && !receipt.isCanceled();
			mListener.onItemPurchasedStateChange(item, owned);
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		if( response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL )
			mListener.onItemPurchasedStateChange(EBillingItem.valueOf(response.getReceipt().getSku()), true);
		else
			Log.d("AmazonBillingImpl", "onPurchaseResponse - " + response.getRequestStatus());
	}
}
