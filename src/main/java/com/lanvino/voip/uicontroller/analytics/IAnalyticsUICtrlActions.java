/*
 * Declares the one call screens make to record an analytics event. The UI state enum has no
 * constants, so no state is tracked.
 */
package com.lanvino.voip.uicontroller.analytics;

import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * Actions of the analytics UI controller.
 */
public interface IAnalyticsUICtrlActions extends IUICtrlEvents {
	public enum EAnalyticsUIState implements IUIStateEnum {
	}

	void collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents eventType);
}
