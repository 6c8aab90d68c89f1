package com.lanvino.common.controller.settings.branding;

/**
 * Whether calls dialed in the native dialer are taken over by this app.
 */
public enum EInterceptType {
	Never,
	Always
}
