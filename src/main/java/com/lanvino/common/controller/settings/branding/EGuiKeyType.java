package com.lanvino.common.controller.settings.branding;

/**
 * Kind of a GUI key: a group of keys, or a single preference.
 */
public enum EGuiKeyType {
	Group,
	Preference
}
