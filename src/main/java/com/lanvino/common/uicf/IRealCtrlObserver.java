package com.lanvino.common.uicf;

/**
 * Observer of a real (non-UI) controller.
 */
public interface IRealCtrlObserver {
	void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl);
}
