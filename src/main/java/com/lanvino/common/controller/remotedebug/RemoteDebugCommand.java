package com.lanvino.common.controller.remotedebug;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.util.Log;

/**
 * A command of the help desk: a message whose content starts with the command's name, followed by
 * its arguments separated by blanks. check() keeps the arguments of the message it accepts, and
 * run(), on a thread of its own, executes the command and sends its answer, if any, as a response.
 */
public abstract class RemoteDebugCommand implements Runnable {
	protected final IController controller;
	protected final Context context;
	protected final IRemoteDebugCtrlActions remoteDebug;
	private final String name;
	private volatile String[] args;

	protected RemoteDebugCommand(IRealCtrlBase<IControllerObserver, IController> controller, Context context,
			RemoteDebugController remoteDebugController, String name) {
		this.controller = controller.getEvents();
		this.context = context;
		this.remoteDebug = remoteDebugController;
		this.name = name;
	}

	public boolean check(RemoteDebugMessage msg) {
		String[] words = msg.getContent().trim().split("\\s+");
		if (!words[0].equalsIgnoreCase(name))
			return false;
		args = words;
		return true;
	}

	@Override
	public void run() {
		try {
			String response = execute(args);
			if (response != null)
				remoteDebug.sendResponse(response);
		} catch (Exception e) {
			Log.w("RemoteDebugCommand", name, e);
			try {
				remoteDebug.sendResponse(name + " failed: " + e.getMessage() + "\n");
			} catch (RemoteDebugException ex) {
				Log.w("RemoteDebugCommand", name, ex);
			}
		}
	}

	/**
	 * Executes the command; args[0] is its name. Returns the answer, or null when there is none.
	 */
	protected abstract String execute(String[] args) throws Exception;
}
