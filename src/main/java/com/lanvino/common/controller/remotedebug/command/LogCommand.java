package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.remotedebug.RemoteDebugCommand;
import com.lanvino.common.controller.remotedebug.RemoteDebugController;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.SendLog;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;

/**
 * "log send" uploads the logs as the user's send log does, and answers with its result (the
 * remote debug controller hears it); "log settings" writes the settings into the log.
 */
public class LogCommand extends RemoteDebugCommand {
	public LogCommand(IRealCtrlBase<IControllerObserver, IController> controller, Context context,
			RemoteDebugController remoteDebugController) {
		super(controller, context, remoteDebugController, "log");
	}

	@Override
	protected String execute(String[] args) {
		if (args.length > 1 && args[1].equalsIgnoreCase("settings")) {
			remoteDebug.logSettingsToLog();
			return "settings written to the log\n";
		}
		if (args.length < 2 || !args[1].equalsIgnoreCase("send"))
			return "usage: log send | log settings\n";
		// SendLog answers on the thread that built it, so it is built on the main thread.
		Threading.executeOnMainThread(new Runnable() {
			@Override
			public void run() {
				ISettingsCtrlActions settings = controller.getSettingsCtrl().getEvents();
				Account primary = controller.getAccountsCtrl().getEvents().getPrimaryAccount();
				SendLog sendLog = new SendLog(primary == null ? "" : primary.getUserName(),
						primary == null ? "" : primary.getDomain(),
						settings.getStr(ESetting.SipUserAgentPrefix) + " " + Utils.getVersion(), false);
				sendLog.setObserver(remoteDebug);
				sendLog.setServerUrl(settings.getStr(ESetting.SendLogServerUrl));
				sendLog.sendLog();
			}
		});
		return "sending the log\n";
	}
}
