/*
 * Stand-in for the Amazon Appstore's purchasing service (Amazon in-app purchasing SDK), which
 * cannot be had. It answers unpaid, on the main thread as the SDK does: the user owns no items
 * and every purchase fails.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;

import java.util.ArrayList;

public final class PurchasingService {
	private static PurchasingListener sListener;

	public static void registerListener(Context context, PurchasingListener listener) {
		sListener = listener;
	}

	public static void getPurchaseUpdates(boolean reset) {
		final PurchasingListener listener = sListener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<Receipt>()));
			}
		});
	}

	public static void purchase(String sku) {
		final PurchasingListener listener = sListener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null));
			}
		});
	}
}
