/*
 * Declares control of a remote debug session: starting it with a message, reading its connection
 * status and disconnecting it.
 */
package com.lanvino.voip.uicontroller.remotedebug;

import com.lanvino.common.controller.remotedebug.RemoteDebugConnectionStatus;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * Actions of the remote debug UI controller.
 */
public interface IRemoteDebugUICtrlActions extends IUICtrlEvents {
	public enum ERemoteDebugUIState implements IUIStateEnum {
	}

	void start(String aMessage);

	RemoteDebugConnectionStatus getStatus();

	void disconnect();
}
