package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.remotedebug.RemoteDebugCommand;
import com.lanvino.common.controller.remotedebug.RemoteDebugController;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.controller.remotedebug.RemoteDebugStatusMessage;
import com.lanvino.common.util.Utils;

/**
 * "init [seconds]": the help desk's answer to the phone's init request. The session is now
 * open: the user is told so and the session's notification is shown; with seconds, the session
 * ends after that time.
 */
public class InitCommand extends RemoteDebugCommand {
	public InitCommand(IRealCtrlBase<IControllerObserver, IController> controller, Context context,
			RemoteDebugController remoteDebugController) {
		super(controller, context, remoteDebugController, "init");
	}

	@Override
	protected String execute(String[] args) {
		if (args.length > 1)
			remoteDebug.startConnectionTimer(Integer.parseInt(args[1]));
		remoteDebug.statusChanged(new RemoteDebugStatusMessage(Utils.getApplicationName(),
				Utils.getResourceString("tRemoteDebugConnected"), RemoteDebugStatusMessage.ECategory.REMOTE_DEBUG,
				RemoteDebugStatusMessage.EType.INFO, true));
		return "ready\n";
	}
}
