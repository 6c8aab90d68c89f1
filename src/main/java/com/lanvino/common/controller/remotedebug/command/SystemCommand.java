/*
 * Answers with four lines: device maker and model, Android release and API level, application name
 * and version, and memory.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.remotedebug.RemoteDebugCommand;
import com.lanvino.common.controller.remotedebug.RemoteDebugController;
import com.lanvino.common.uicf.IRealCtrlBase;
import android.os.Build;

import com.lanvino.common.util.Utils;

/**
 * "system": the device, its system and the application's version.
 */
public class SystemCommand extends RemoteDebugCommand {
	public SystemCommand(IRealCtrlBase<IControllerObserver, IController> controller, Context context,
			RemoteDebugController remoteDebugController) {
		super(controller, context, remoteDebugController, "system");
	}

	@Override
	protected String execute(String[] args) {
		// Memory is the Java heap in KB, using integer division; for example 3,145,728 bytes free
		// shows as 3072 KB.
		Runtime runtime = Runtime.getRuntime();
		return "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
				+ "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
				+ "Application: " + Utils.getApplicationName() + " " + Utils.getVersion() + "\n"
				+ "Memory: " + runtime.freeMemory() / 1024 + " KB free of " + runtime.totalMemory() / 1024 + " KB\n";
	}
}
