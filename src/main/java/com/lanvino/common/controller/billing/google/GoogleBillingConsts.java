package com.lanvino.common.controller.billing.google;

/**
 * Values of Google Play in-app billing, version 2.
 */
public class GoogleBillingConsts {

	/**
	 * The answers of the Play Store to a billing request, numbered by ordinal as the Store sends
	 * them.
	 */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/**
		 * An unknown number is RESULT_ERROR.
		 */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = values();
			return index >= 0 && index < values.length ? values[index] : RESULT_ERROR;
		}
	}
}
