/*
 * Stand-in for the Amazon in-app purchasing SDK, which is not served: the answer to a purchase,
 * with the receipt when it succeeded.
 */
package com.amazon.device.iap.model;

public class PurchaseResponse {
	public enum RequestStatus { SUCCESSFUL, FAILED }

	private final RequestStatus mStatus;
	private final Receipt mReceipt;

	public PurchaseResponse(RequestStatus status, Receipt receipt) {
		mStatus = status;
		mReceipt = receipt;
	}

	public RequestStatus getRequestStatus() {
		return mStatus;
	}

	public Receipt getReceipt() {
		return mReceipt;
	}
}
