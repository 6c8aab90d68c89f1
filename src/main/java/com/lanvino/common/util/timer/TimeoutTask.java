package com.lanvino.common.util.timer;

import java.util.TimerTask;

/** A java.util.Timer task that tells its ITimerTask when it runs (on the timer's thread). */
public class TimeoutTask extends TimerTask {
	private final ITimerTask mTask;

	public TimeoutTask(ITimerTask task) {
		mTask = task;
	}

	@Override
	public void run() {
		mTask.onTimeout();
	}
}
