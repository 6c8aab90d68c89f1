/*
 * Stand-in for the HockeySDK crash manager (not served), whose crash server cannot be had.
 * initialize() puts a handler of uncaught exceptions in front of the current one: it writes the
 * crash (stack trace and the listener's description) to a .stacktrace file in the application's
 * files directory, then hands the exception on. hasStackTraces() counts those files; execute()
 * sends them when the listener says so, and the crash server standing in keeps nothing: sent
 * reports are deleted.
 */
package net.hockeyapp.android;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.util.UUID;

public class CrashManager {
	private static final String SUFFIX = ".stacktrace";

	public static void initialize(Context context, String appIdentifier, final CrashManagerListener listener) {
		final File dir = context.getFilesDir();
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, UUID.randomUUID() + SUFFIX)))) {
					ex.printStackTrace(out);
					String description = listener == null ? null : listener.getDescription();
					if (description != null)
						out.println(description);
				} catch (IOException e) {
					// the crash goes unreported
				}
				if (previous != null)
					previous.uncaughtException(thread, ex);
			}
		});
	}

	private static File[] stackTraces(Context context) {
		File[] files = context.getFilesDir().listFiles((dir, name) -> name.endsWith(SUFFIX));
		return files == null ? new File[0] : files;
	}

	public static int hasStackTraces(WeakReference<Context> weakContext) {
		Context context = weakContext.get();
		return context == null ? 0 : stackTraces(context).length;
	}

	public static void execute(Context context, CrashManagerListener listener) {
		if (listener == null || !listener.shouldAutoUploadCrashes())
			return;
		for (File stackTrace : stackTraces(context))
			stackTrace.delete();
	}
}
