package com.lanvino.common.controller.billing;

/**
 * The store a build sells its items through.
 */
public enum EBillingType {
	None, Google, Amazon
}
