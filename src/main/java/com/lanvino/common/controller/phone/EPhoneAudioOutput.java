package com.lanvino.common.controller.phone;

/**
 * Where the call audio is played.
 */
public enum EPhoneAudioOutput {
	eEarpiece,
	eSpeaker,
	eHeadset,
	eBluetooth
}
