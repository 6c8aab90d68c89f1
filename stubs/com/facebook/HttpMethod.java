/*
 * Stand-in for the Facebook SDK 3.x (not served).
 */
package com.facebook;

public enum HttpMethod {
	GET,
	POST,
	DELETE
}
