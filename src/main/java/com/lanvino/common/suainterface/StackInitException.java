package com.lanvino.common.suainterface;

/**
 * The SIP stack could not be started.
 */
public class StackInitException extends Exception {
	private static final long serialVersionUID = 1L;

	public StackInitException(String message) {
		super(message);
	}
}
