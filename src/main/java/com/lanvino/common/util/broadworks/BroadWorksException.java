/*
 * Checked exception that carries only a message; the conversion throws it when a call log time
 * cannot be parsed.
 */
package com.lanvino.common.util.broadworks;

public class BroadWorksException extends Exception {
	private static final long serialVersionUID = 1L;

	public BroadWorksException(String message) {
		super(message);
	}
}
