package com.lanvino.common.controller.settings.branding;

/**
 * What an incoming call is turned into when it is declined: pushed to the mobile number or sent
 * to voicemail. The ordinal is handed to the stack.
 */
public enum ECallDispositionMode {
	pushCell,
	sendVM
}
