package com.lanvino.common.util.timer;

/** Told when its TimeoutTask runs. */
public interface ITimerTask {
	void onTimeout();
}
