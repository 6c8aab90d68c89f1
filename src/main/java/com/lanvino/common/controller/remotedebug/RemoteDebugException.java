/*
 * Checked failure of remote debug messaging, such as a malformed message.
 */
package com.lanvino.common.controller.remotedebug;

public class RemoteDebugException extends Exception {
	private static final long serialVersionUID = 1L;

	public RemoteDebugException(String message) {
		super(message);
	}
}
