/*
 * Answers the help desk's "ping" by sending a ping through the remote debug controller; any
 * arguments are ignored.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.remotedebug.RemoteDebugCommand;
import com.lanvino.common.controller.remotedebug.RemoteDebugController;
import com.lanvino.common.uicf.IRealCtrlBase;

/**
 * "ping": answered with "ping".
 */
public class PingCommand extends RemoteDebugCommand {
	public PingCommand(IRealCtrlBase<IControllerObserver, IController> controller, Context context,
			RemoteDebugController remoteDebugController) {
		super(controller, context, remoteDebugController, "ping");
	}

	@Override
	protected String execute(String[] args) throws Exception {
		// sendPing sends the answer itself, so execute returns null and run sends no response; if
		// sendPing throws, run sends "ping failed: ..." instead.
		remoteDebug.sendPing();
		return null;
	}
}
