/*
 * Transport protocol for SIP signalling: UDP, TCP or TLS.
 */
package com.lanvino.common.controller.settings.branding;

public enum ESipTransportType {
	UDP,
	TCP,
	TLS
}
