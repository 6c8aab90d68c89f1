/*
 * Tests TimeoutHandler's timers by moving the main looper's clock forward and recording the data
 * each timeout passes back.
 */
package com.lanvino.common.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimeoutHandlerTest {
	private final List<Object> mTimedOut = new ArrayList<Object>();
	private final TimeoutHandler mHandler = new TimeoutHandler(new ITimeout() {
		@Override
		public void onTimeout(Object data) {
			mTimedOut.add(data);
		}
	});

	/**
	 * Advances Robolectric's main looper clock by millis and runs whatever becomes due.
	 */
	private void wait(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void restartingAnItemsTimerLeavesOneTimeoutForItAtTheNewTime() {
		// Timeline: "a" and "b" are due at 1000. At 600, "a" is restarted and due at 1600. At 1200
		// only "b" has fired, and at 1800 "a" has fired once.
		mHandler.restartTimer("a", 1000);
		mHandler.restartTimer("b", 1000);
		wait(600);
		// A StringBuilder is a different object from "a" and is not equal to it, yet the test
		// expects it to replace a's timer.
		mHandler.restartTimer(new StringBuilder("a"), 1000);
		wait(600);
		assertEquals(1, mTimedOut.size());
		assertEquals("b", mTimedOut.get(0));
		wait(600);
		assertEquals(2, mTimedOut.size());
		assertEquals("a", mTimedOut.get(1).toString());
	}

	@Test
	public void cancellingAllTimersLeavesNoTimeout() {
		mHandler.restartTimer("a", 1000);
		// A null item is allowed and gets its own timer, which cancelAllTimers also removes.
		mHandler.restartTimer(null, 1000);
		mHandler.cancelAllTimers();
		wait(2000);
		assertEquals(0, mTimedOut.size());
	}
}
