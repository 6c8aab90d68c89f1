/*
 * Stand-in for Google Play's licensing library: the obfuscator a policy would keep its cached
 * answers with. The stand-in policy keeps none, so it only holds what it is made from.
 */
package com.android.vending.licensing;

public class AESObfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
