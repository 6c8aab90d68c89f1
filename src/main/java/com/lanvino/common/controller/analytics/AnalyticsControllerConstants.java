package com.lanvino.common.controller.analytics;

public class AnalyticsControllerConstants {
	/**
	 * The events the application reports; each is counted under its name.
	 */
	public enum EAnalyticsEvents {
		EAnalyticsEvent_None,
		EAnalyticsEvent_Application_Crash,
		EAnalyticsEvent_ComposeSMS,
		EAnalyticsEvent_NewIM,
		EAnalyticsEvent_SendSMS
	}
}
