/*
 * Stand-in for the Facebook SDK 3.x (not served).
 */
package com.facebook;

public enum SessionDefaultAudience {
	NONE,
	ONLY_ME,
	FRIENDS,
	EVERYONE
}
