package com.lanvino.common.controller.settings.branding;

/**
 * What the far end of a VoIP call hears while a native call interrupts it.
 */
public enum ENativeCallInterruption {
	Announcement,
	Silence,
	Tones
}
