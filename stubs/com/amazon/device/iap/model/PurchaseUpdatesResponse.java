/*
 * Stand-in for the Amazon in-app purchasing SDK, which is not served: the answer to a request for
 * the user's purchases, one receipt per item bought (cancelled ones included).
 */
package com.amazon.device.iap.model;

import java.util.List;

public class PurchaseUpdatesResponse {
	public enum RequestStatus { SUCCESSFUL, NOT_SUPPORTED }

	private final RequestStatus mStatus;
	private final List<Receipt> mReceipts;

	public PurchaseUpdatesResponse(RequestStatus status, List<Receipt> receipts) {
		mStatus = status;
		mReceipts = receipts;
	}

	public RequestStatus getRequestStatus() {
		return mStatus;
	}

	public List<Receipt> getReceipts() {
		return mReceipts;
	}
}
