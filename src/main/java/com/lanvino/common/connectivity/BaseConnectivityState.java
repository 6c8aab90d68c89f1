package com.lanvino.common.connectivity;

import com.lanvino.common.connectivity.IConnectivityEvents.ECellType;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A state of ConnectivityController's state machine. Every event is ignored unless the state
 * overrides it. The state's type follows its class name: StateConnectedWiFi is eConnectedWiFi.
 */
abstract class BaseConnectivityState {
	public ConnectivityController.EStates type;
	/**
	 * Set while the state is the active one, so a timer firing after the state was left does
	 * nothing.
	 */
	protected boolean _alive = false;
	private Timer mTimer;

	BaseConnectivityState() {
		type = ConnectivityController.EStates.valueOf("e" + getClass().getSimpleName().substring("State".length()));
	}

	public boolean onEnter() {
		_alive = true;
		return true;
	}

	public boolean onEnter(boolean sameIpAddress) {
		return onEnter();
	}

	public boolean onEnter(String ipAddr) {
		return onEnter(false);
	}

	public boolean onEnter(String ipAddr, ECellType cellType) {
		return onEnter(ipAddr);
	}

	public void onExit() {
		_alive = false;
		if (mTimer != null)
			mTimer.cancel();
	}

	public void onTimeout() {
	}

	public void onDisconnected() {
	}

	public void onConnectedWifi() {
	}

	public void onConnectedCell(ECellType cellType) {
	}

	public void onCell(ECellType cellType) {
	}

	public void onCellDisconnected() {
	}

	public void onSuspended() {
	}

	public void onPowerOff() {
	}

	/**
	 * Calls onTimeout once after the delay, on the timer's own thread.
	 */
	protected Timer CreateTimer(String name, int delayMs) {
		mTimer = new Timer(name, true);
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				onTimeout();
			}
		}, delayMs);
		return mTimer;
	}
}
