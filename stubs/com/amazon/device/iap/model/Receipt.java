/*
 * Stand-in for the Amazon in-app purchasing SDK, which is not served: the record of one item
 * bought; a cancelled receipt means the purchase was taken back.
 */
package com.amazon.device.iap.model;

public class Receipt {
	private final String mSku;
	private final boolean mCanceled;

	public Receipt(String sku, boolean canceled) {
		mSku = sku;
		mCanceled = canceled;
	}

	public String getSku() {
		return mSku;
	}

	public boolean isCanceled() {
		return mCanceled;
	}
}
