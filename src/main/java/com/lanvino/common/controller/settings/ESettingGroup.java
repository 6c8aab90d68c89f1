package com.lanvino.common.controller.settings;

/**
 * Each setting belongs to one group; observers can listen to the groups they care about.
 */
public enum ESettingGroup {
	CallSettings,
	ColorSettings,
	GenbandData,
	IMAPSyncSettings,
	MediaSettings,
	MessagingSettings,
	OtherSettings,
	SipSettings,
	TravStrategySettings,
	VideoSettings
}
