package com.lanvino.common.controller.license.aml;

public interface IAmlLicenceObserver
{
	/**
	 * The market refused the licence as many times as MarketLicenseFailuresTreshold allows.
	 */
	void onDontAllow();
}
