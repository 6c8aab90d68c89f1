package com.lanvino.common.controller.settings.branding;

/**
 * Whether an account offers SRTP: never, when the far end supports it, or always.
 */
public enum EEncryptAudio {
	Never,
	Optional,
	Always
}
