package com.lanvino.common.util;

/**
 * GD: By default, we filter nearly all messages out of the simplified log.
 * 
 * If you need to include more data in the simplified log, add more methods
 * and wrap the resulting predicate function in filterPasses().
 */
public class SimplifiedLogFilter {

	/**
	 * Null messages never pass. A message is kept only if it matches one of the predicates below.
	 */
	public static boolean filterPasses(String message) {
		return message != null && (isSIPMessage(message) || isCallEndStats(message));
	}

	private static boolean isSIPMessage(String message) {
		return message.endsWith("\n--end msg--\n");
	}
	
	private static boolean isCallEndStats(String message) {
		// The two leading spaces and the marker spelling must match the logged text exactly.
		return message.startsWith("  [DISCONNCTD]") && message.contains("Call time:");
	}

}
