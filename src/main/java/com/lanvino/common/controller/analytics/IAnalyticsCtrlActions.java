/*
 * Ways to report an analytics event, either bare or wrapped in AnalyticsData.
 */
package com.lanvino.common.controller.analytics;

public interface IAnalyticsCtrlActions {
	void collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents evt);
	void collectAnalyticsData(AnalyticsData data);
}
