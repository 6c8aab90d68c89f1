/*
 * Handles the help desk's "app exit" command; anything else after "app" gets the usage text.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.remotedebug.RemoteDebugCommand;
import com.lanvino.common.controller.remotedebug.RemoteDebugController;
import com.lanvino.common.uicf.IRealCtrlBase;

/**
 * "app exit": the application closes.
 */
public class AppCommand extends RemoteDebugCommand {
	public AppCommand(IRealCtrlBase<IControllerObserver, IController> controller, Context context,
			RemoteDebugController remoteDebugController) {
		super(controller, context, remoteDebugController, "app");
	}

	@Override
	protected String execute(String[] args) throws Exception {
		if (args.length < 2 || !args[1].equalsIgnoreCase("exit"))
			return "usage: app exit\n";
		// The reply is sent before appExit so the help desk receives it before the application
		// closes; execute then returns null so run sends nothing more.
		remoteDebug.sendResponse("exiting\n");
		remoteDebug.appExit();
		return null;
	}
}
