/*
 * Builds a plain-text report of the phone's state for the help desk, one line for each account and
 * for each call.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.remotedebug.RemoteDebugCommand;
import com.lanvino.common.controller.remotedebug.RemoteDebugController;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.suainterface.CallData;

/**
 * "snapshot": the state of the phone now: each account with its registration, each call, the
 * network connection and the location.
 */
public class SnapshotCommand extends RemoteDebugCommand {
	public SnapshotCommand(IRealCtrlBase<IControllerObserver, IController> controller, Context context,
			RemoteDebugController remoteDebugController) {
		super(controller, context, remoteDebugController, "snapshot");
	}

	@Override
	protected String execute(String[] args) {
		StringBuilder sb = new StringBuilder("Accounts:\n");
		// A disabled account shows "disabled" instead of its status, for example "work: disabled".
		for (Account account : controller.getAccountsCtrl().getEvents().getAccounts())
			sb.append(account.getNickname()).append(": ").append(account.isEnabled() ? account.getAccountStatus() : "disabled").append('\n');
		IPhoneCtrlEvents phone = controller.getPhoneCtrl().getEvents();
		// The count comes from getCallCount and the lines from a copy of the call list, so the two
		// are read at different moments.
		sb.append("Calls: ").append(phone.getCallCount()).append('\n');
		for (CallData call : phone.getCallListCopy())
			sb.append(call.getRemoteUri()).append(": ").append(call.getCallState()).append('\n');
		sb.append("Network: ").append(controller.getNetworkCtrl().getEvents().getConnectionStatus()).append('\n');
		// The location string is appended as it is, with no newline added.
		sb.append(remoteDebug.getLocationString());
		return sb.toString();
	}
}
