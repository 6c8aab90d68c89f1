package com.lanvino.voip.uicontroller.im.rogers;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * Actions of the SMS sync UI controller.
 */
public interface ISmsSyncUICtrlActions extends IUICtrlEvents {
	public enum ESmsSyncUIState implements IUIStateEnum {
	}

	void startSmsSync();

	void pauseSmsSync();

	/** The main activity stopped: a running sync is paused. */
	void onMainActStopped();
}
