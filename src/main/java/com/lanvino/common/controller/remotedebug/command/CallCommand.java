package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.remotedebug.RemoteDebugCommand;
import com.lanvino.common.controller.remotedebug.RemoteDebugController;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.util.Threading;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * "call NUMBER [ACCOUNT]" places a call from the account (the primary account by default);
 * "call hangup" ends every call. The phone controller runs on the main thread, so the work is done
 * there and the answer waits for it. The call's progress is reported as phone state events.
 */
public class CallCommand extends RemoteDebugCommand {
	public CallCommand(IRealCtrlBase<IControllerObserver, IController> controller, Context context,
			RemoteDebugController remoteDebugController) {
		super(controller, context, remoteDebugController, "call");
	}

	@Override
	protected String execute(final String[] args) throws Exception {
		if (args.length < 2)
			return "usage: call NUMBER [ACCOUNT] | call hangup\n";
		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
			@Override
			public String call() {
				IPhoneCtrlEvents phone = controller.getPhoneCtrl().getEvents();
				if (args[1].equalsIgnoreCase("hangup"))
					return phone.hangupAll() ? "calls ended\n" : "no call\n";
				String nickname;
				if (args.length > 2) {
					nickname = args[2];
				} else {
					Account primary = controller.getAccountsCtrl().getEvents().getPrimaryAccount();
					nickname = primary == null ? "" : primary.getNickname();
				}
				if (phone.call(args[1], nickname))
					return "calling " + args[1] + "\n";
				return "call failed: " + phone.getLastError() + "\n";
			}
		});
		Threading.executeOnMainThread(task);
		return task.get();
	}
}
