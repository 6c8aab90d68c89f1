/*
 * Drives TypingNotificator's timers by moving Robolectric's main-looper clock forward with
 * after(), and records each notification the timers pass to the callback in mEvents. The first
 * test covers the local user's typing: sends are spaced at least five seconds apart and end with a
 * stop after a quiet spell. The second covers the remote party's typing, which is cleared after 30
 * seconds without a new notification.
 */
package com.lanvino.common.controller.im;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanvino.common.controller.im.ITypingNotificator.ETypingNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * When a conversation sends and clears typing notifications, on the timers of its
 * TypingNotificator.
 */
@RunWith(RobolectricTestRunner.class)
public class TypingNotificatorTest {
	private final List<ETypingNotification> mEvents = new ArrayList<ETypingNotification>();

	private static void after(int seconds) {
		// idleFor runs every task on the main looper that falls due within the given time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void typingIsSentAtMostEveryFiveSecondsAndStopsFifteenSecondsAfterTheLastKey() {
		TypingNotificator typing = new TypingNotificator(mEvents::add);
		typing.sendTypingNotification();
		after(2);
		typing.sendTypingNotification();
		// The call at 2 s falls inside the five-second window, so only the first SendTyping has
		// been sent.
		assertEquals(List.of(ETypingNotification.SendTyping), mEvents);
		after(4);
		// At 6 s the window has passed, so this call sends a second SendTyping.
		typing.sendTypingNotification();
		after(14);
		// By 20 s, 14 s after the last key, a StillTyping has been sent but no stop yet.
		assertEquals(List.of(ETypingNotification.SendTyping, ETypingNotification.SendTyping,
				ETypingNotification.StillTyping), mEvents);
		after(1);
		// One more second, 15 s after the last key at 6 s, brings StopTyping.
		assertEquals(ETypingNotification.StopTyping, mEvents.get(3));
		assertEquals(4, mEvents.size());
	}

	@Test
	public void theRemotePartysTypingClearsThirtySecondsAfterItsLastNotification() {
		TypingNotificator typing = new TypingNotificator(mEvents::add);
		typing.resetClientStopedTyping();
		after(29);
		// The call at 29 s restarts the 30-second timer, so nothing fires at 58 s and ClearTyping
		// comes at 59 s.
		typing.resetClientStopedTyping();
		after(29);
		assertEquals(List.of(), mEvents);
		after(1);
		assertEquals(List.of(ETypingNotification.ClearTyping), mEvents);
	}
}
