/*
 * Stand-in for the Facebook SDK 3.x (not served): the members the application calls, over the
 * stand-in service facebook.FacebookServer.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookException(String message) {
		super(message);
	}
}
