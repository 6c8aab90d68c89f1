/*
 * Writes an exception's stack frames to the log one per line, each prefixed by its index, with 0
 * the innermost frame.
 */
package com.solmetro.gd.utils;

import com.solmetro.gd.ndkproxy.GDLog;

public final class StackTraceLogger {

	public  static void logStackTrace (Exception ex) {
		StackTraceElement[] trace = ex.getStackTrace();
		GDLog.log(16, "stack: trace:");
		for (int i=0; i < trace.length; i++) {
			GDLog.log(16,  i + ": " + trace[i].toString());
		}
		
	}
}
