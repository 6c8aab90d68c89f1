/*
 * Declares the more tab's one setting, a flag that skips the account template screen, with its
 * setter and getter.
 */
package com.lanvino.voip.uicontroller.more_tab;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * Events of the more-tab UI controller.
 */
public interface IMoreTabUiCtrlEvents extends IUICtrlEvents {
	public enum EMoreTabUiCtrlState implements IUIStateEnum {
	}

	void setSkipAccTemplateScreen(boolean skip);

	boolean getSkipAccTemplateScreen();
}
