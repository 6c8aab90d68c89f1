package com.lanvino.common.controller.license;

/**
 * Base licence of the application build (see LicenseUtil.getAppBaseLicenseType).
 */
public enum EBaseLicenseType {
	eFree,
	eTrial,
	eAndroidMarket,
	eCounterpath
}
