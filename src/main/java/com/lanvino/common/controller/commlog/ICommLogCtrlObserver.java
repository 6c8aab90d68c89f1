package com.lanvino.common.controller.commlog;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of a call log controller (local or BroadWorks).
 */
public interface ICommLogCtrlObserver extends IRealCtrlObserver {
	void onLogListUpdated();
	void onMissedCallListUpdated(int missedCallCount);
	void onCallLogCursorRefreshed();
}
