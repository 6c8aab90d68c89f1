package com.lanvino.common.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes a crash flag to a file, then hands the exception to the handler that was the default at
 * construction, so the next start can offer to send logs.
 */
public class CpcExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultUEH;

	public CpcExceptionHandler() {
		// register() only constructs this when the current default is not already a
		// CpcExceptionHandler, so this never captures itself.
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The flag goes to disk before logging runs and before the previous handler, which may end
		// the process.
		setCrashed(true);
		logException(ex);
		defaultUEH.uncaughtException(thread, ex);
	}

	public static void logException(Throwable e) {
		Log.e("CpcExceptionHandler", "########## Cpc unexpected exception ##########");
		Log.e("CpcExceptionHandler", e.toString(), e);
		LogUtils.logGeneralInfo();
		LogUtils.logMemoryInfo();
	}

	public static void register() {
		if (!isRegistered())
			Thread.setDefaultUncaughtExceptionHandler(new CpcExceptionHandler());
	}

	public static boolean isRegistered() {
		return Thread.getDefaultUncaughtExceptionHandler() instanceof CpcExceptionHandler;
	}
	
	/**
	 * @param isCrashed
	 * Saves a bool to a file. This will be used on the next startup to determine if the app crashed previously and needs to send logs.
	 */
	private static void setCrashed(boolean isCrashed) {
		final String filePath = Utils.getFilesDirectory() + "/sendLogs";
		
		BufferedWriter out = null;
		try {
			// The file is overwritten on every call and holds only "yes" or "no".
			out = new BufferedWriter(new FileWriter(filePath), 8);
			out.write(isCrashed ? "yes" : "no");
			out.flush();
			out.close();
			if (isCrashed) {
				Log.d("CpcExceptionHandler", "User will be asked to send logs on next application start");
			}
		} catch (IOException e) {
			Log.e("CpcExceptionHandler", "Unable to write settings to file: sendLogs", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e("CpcExceptionHandler", "Unable to close file: sendLogs", e);
				}
			}
		}
	}
	
	/**
	 * @return true if the app crashed previously and needs to send logs, otherwise false
	 * Checks a file in the application directory to determine if the app crashed.
	 * If the user chose to send logs or not, the status value should be set to false. (Use checkIfCrashedAndResetStatus())
	 */
	public static boolean checkIfCrashed() {
		final String filePath = Utils.getFilesDirectory() + "/sendLogs";
		boolean isCrashed = false;
		
		if (new File(filePath).exists()) {
			BufferedReader in = null;
			try {
				in = new BufferedReader(new FileReader(filePath), 8);
				// String.valueOf turns a null line from an empty file into "null", so an empty
				// file reads as not crashed.
				isCrashed = "yes".contentEquals(String.valueOf(in.readLine()));
				in.close();
			} catch (IOException e) {
				Log.w("CpcExceptionHandler", "Unable to read settings file: sendLogs");
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						Log.w("CpcExceptionHandler", "Unable to close settings file: sendLogs");
					}
				}
			}
		}
		return isCrashed;
	}
	
	/**
	 * @return true if the app crashed previously and needs to send logs, otherwise false
	 * If the status value says that the app has crashed then the status value will be reset. The user should then be prompted to send logs.
	 */
	public static boolean checkIfCrashedAndResetStatus() {
		boolean isCrashed = checkIfCrashed();
		if (isCrashed) {
			setCrashed(false);
		}
		return isCrashed;
	}
	
}
