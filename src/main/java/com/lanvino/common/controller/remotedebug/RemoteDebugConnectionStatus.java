/*
 * States of the remote debug connection, as getStatus reports them.
 */
package com.lanvino.common.controller.remotedebug;

public enum RemoteDebugConnectionStatus {
	Closed,
	Initiated,
	Connected
}
