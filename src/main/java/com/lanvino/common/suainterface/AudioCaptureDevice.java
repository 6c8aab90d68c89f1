package com.lanvino.common.suainterface;

/**
 * The microphones a call can use; each has its own transmit gain.
 */
public enum AudioCaptureDevice {
	MIC,
	HEADSET,
	BLUETOOTH
}
