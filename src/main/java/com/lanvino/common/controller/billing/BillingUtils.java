package com.lanvino.common.controller.billing;

import com.lanvino.common.util.Utils;

public class BillingUtils {

	/**
	 * The build's store, named by the string resource app_billing_type.
	 */
	public static EBillingType getBillingType() {
		return EBillingType.valueOf(Utils.getBillingType());
	}

	/**
	 * True when the build sells through a store, so the billing UI is shown.
	 */
	public static boolean isBillingAvailable() {
		return getBillingType() != EBillingType.None;
	}
}
