package com.lanvino.voip.uicontroller.tab;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the tab UI controller.
 */
public interface ITabUICtrlObserver extends IUICtrlObserver {
	void onMainActDestroyed();
}
