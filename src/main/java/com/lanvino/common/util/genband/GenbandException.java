package com.lanvino.common.util.genband;

/**
 * A failed call to the Genband (SOPI/WAM) back-end; the message says why and may be null.
 */
public class GenbandException extends Exception {
	private static final long serialVersionUID = 1L;

	public GenbandException(String message) {
		super(message);
	}
}
