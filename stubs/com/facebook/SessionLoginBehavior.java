/*
 * Stand-in for the Facebook SDK 3.x (not served). The stand-in logs in the same way for each.
 */
package com.facebook;

public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK,
	SSO_ONLY,
	SUPPRESS_SSO
}
