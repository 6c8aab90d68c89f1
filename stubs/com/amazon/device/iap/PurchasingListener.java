/*
 * Stand-in for the Amazon in-app purchasing SDK, which is not served: the listener through which
 * the purchasing service (PurchasingService, the stand-in store) answers.
 */
package com.amazon.device.iap;

import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;

public interface PurchasingListener {
	void onPurchaseResponse(PurchaseResponse response);
	void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
