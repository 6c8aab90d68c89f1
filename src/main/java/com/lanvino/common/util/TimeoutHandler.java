package com.lanvino.common.util;

import android.os.Handler;
import android.os.Message;

import com.lanvino.common.suainterface.BriaTimerWrapper;

/**
 * Generic class to handle whether an operation has timed out or not
 *
 */
public class TimeoutHandler implements Handler.Callback {

	private static final int MESSAGE_TIMED_OUT = 555;

	private final String TIMER_CATEGORY = "timeouthdlr";
    private Handler mHandler;
    private ITimeout mTimeoutHandler;

    /**
     * Implements Handler.Callback so that timeouts are delivered to handleMessage below.
     */
    public TimeoutHandler(ITimeout timeout) {
    	mTimeoutHandler = timeout;
        // Handler will deliver the message on the thread that created this object
    	mHandler = new Handler(this);
    }
    
    /**
     * Timers are keyed by category, message id and data.toString(), with "0" for null. Items whose
     * strings are equal therefore share a timer.
     */
    private void cancelTimer(Object data) {
		BriaTimerWrapper
			.cancelADelayedMessage(TIMER_CATEGORY, MESSAGE_TIMED_OUT,
							   data == null ? "0" : data.toString(),
							   mHandler, MESSAGE_TIMED_OUT, data);
    }
    
    /**
     * Restart timer with uuid and timeout milliseconds
     * @param uuid a unique identifier to a specific item
     * @param timeoutMillis duration in milliseconds
     */
    public void restartTimer(Object uuid, long timeoutMillis){
    	// Cancelling first leaves at most one pending timeout per uuid.
    	cancelTimer(uuid);
		startTimer(timeoutMillis, uuid);
    }
    
    public void cancelAllTimers(){
    	BriaTimerWrapper.cancelADelayedMessage(TIMER_CATEGORY, MESSAGE_TIMED_OUT,
				null, mHandler, MESSAGE_TIMED_OUT, null);
    }
    
	@Override
	public boolean handleMessage(Message msg) {
		// Dispatch the timer data to the timeout handler
		mTimeoutHandler.onTimeout(msg.obj);
		return true;
	}

	private void startTimer(long timeoutMillis, Object data) {

		Message msg = mHandler.obtainMessage(MESSAGE_TIMED_OUT, data);

		BriaTimerWrapper.scheduleADelayedMessage(TIMER_CATEGORY, MESSAGE_TIMED_OUT,
										data == null ? "0" : data.toString(),
										mHandler, msg, timeoutMillis);
	}

}
