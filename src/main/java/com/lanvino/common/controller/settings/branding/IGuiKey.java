package com.lanvino.common.controller.settings.branding;

/**
 * One key of the settings GUI: a preference (tagged with the setting it edits) or a group.
 */
public interface IGuiKey {
	int getId();
	String getName();
	String getPrefName();
	EGuiKeyType getType();
	IGuiGroupKey getGroup();
	Object getTag();
}
