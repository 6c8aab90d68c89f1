/*
 * Checks that CpcExceptionHandler passes an uncaught exception on to the handler that was
 * installed before it, and records a crash flag that is read and cleared once.
 */
package com.lanvino.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvino.testsupport.AppState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CpcExceptionHandlerTest {
	/**
	 * Taken when the test instance is built, and put back in tearDown so that later tests keep the
	 * JVM's default handler.
	 */
	private final Thread.UncaughtExceptionHandler mSaved = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(mSaved);
	}

	@Test
	public void aCrashIsHandedOnAndFlaggedForTheNextStartOnce() throws Exception {
		// Fresh process state, so no crash flag from an earlier test is seen.
		AppState.fresh(RuntimeEnvironment.getApplication());
		final List<String> handedOn = new ArrayList<String>();
		// Installed before register, so the handler that register installs is expected to forward
		// to this one.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex.getMessage()));
		CpcExceptionHandler.register();
		assertFalse(CpcExceptionHandler.checkIfCrashed());

		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		crashing.start();
		// join ensures the handler has run before the count is checked.
		crashing.join();

		assertEquals(1, handedOn.size());
		// The first call reports the crash and clears the flag, so the second call finds none.
		assertTrue(CpcExceptionHandler.checkIfCrashedAndResetStatus());
		assertFalse(CpcExceptionHandler.checkIfCrashedAndResetStatus());
	}
}
