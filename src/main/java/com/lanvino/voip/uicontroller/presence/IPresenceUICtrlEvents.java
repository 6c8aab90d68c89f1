package com.lanvino.voip.uicontroller.presence;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * Events of the presence UI controller (it offers no actions of its own).
 */
public interface IPresenceUICtrlEvents extends IUICtrlEvents {
	public enum EPresenceUIState implements IUIStateEnum {
	}
}
