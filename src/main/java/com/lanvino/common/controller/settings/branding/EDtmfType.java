package com.lanvino.common.controller.settings.branding;

/**
 * How DTMF digits are sent: as RFC 2833 events, as SIP INFO, or inband in the audio.
 */
public enum EDtmfType {
	RFC,
	INFO,
	INBAND
}
