/*
 * Callbacks telling call log screens that the list or its cursor changed, that the filter type
 * changed, or the new missed-call count.
 */
package com.lanvino.voip.uicontroller.commlog;

import com.lanvino.common.controller.commlog.local.LocalCommLogController;
import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the call log UI controller.
 */
public interface ICommLogUICtrlObserver extends IUICtrlObserver {
	void onLogListUpdated();
	void onChangeCallLogFilterType(LocalCommLogController.ECallLogFilterType type);
	void onCallLogCursorRefreshed();
	void onMissedCallListUpdated(int missedCalls);
}
