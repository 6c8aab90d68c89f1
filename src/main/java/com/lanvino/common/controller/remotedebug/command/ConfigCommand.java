/*
 * Reads or writes one setting named by its exact enum name, answering with the value read back
 * from the settings afterwards.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.remotedebug.RemoteDebugCommand;
import com.lanvino.common.controller.remotedebug.RemoteDebugController;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;

/**
 * "config get NAME" answers the setting's value; "config set NAME VALUE" changes it.
 */
public class ConfigCommand extends RemoteDebugCommand {
	public ConfigCommand(IRealCtrlBase<IControllerObserver, IController> controller, Context context,
			RemoteDebugController remoteDebugController) {
		super(controller, context, remoteDebugController, "config");
	}

	@Override
	protected String execute(String[] args) {
		// get needs at least three words and set at least four; for example "config set Foo" has
		// three words and gets the usage text. Words after VALUE are ignored, so a value cannot
		// contain blanks.
		if (args.length < 3 || !(args[1].equalsIgnoreCase("get") || (args[1].equalsIgnoreCase("set") && args.length > 3)))
			return "usage: config get NAME | config set NAME VALUE\n";
		ESetting setting;
		try {
			// valueOf is case sensitive, unlike the words "get" and "set".
			setting = ESetting.valueOf(args[2]);
		} catch (IllegalArgumentException e) {
			return "no such setting: " + args[2] + "\n";
		}
		ISettingsCtrlActions settings = controller.getSettingsCtrl().getEvents();
		if (args[1].equalsIgnoreCase("set"))
			settings.set(setting, args[3]);
		// After a set, the value is read back, so the answer shows what the settings controller
		// now holds.
		return setting.name() + " = " + settings.getStr(setting) + "\n";
	}
}
