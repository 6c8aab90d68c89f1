/*
 * Battery saver mode values, Never and MobileNetwork, chosen by name.
 */
package com.lanvino.common.controller.settings.branding;

public enum EBatterySaverMode {
	Never,
	MobileNetwork
}
