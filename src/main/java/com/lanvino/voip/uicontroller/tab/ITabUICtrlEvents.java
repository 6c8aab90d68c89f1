/*
 * Declares two calls about the main activity: bringing it to the foreground and reporting that it
 * was destroyed.
 */
package com.lanvino.voip.uicontroller.tab;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * Events of the tab UI controller.
 */
public interface ITabUICtrlEvents extends IUICtrlEvents {
	public enum ETamUIState implements IUIStateEnum {
	}

	void bringMainActToForeground();

	void mainActDestroyed();
}
