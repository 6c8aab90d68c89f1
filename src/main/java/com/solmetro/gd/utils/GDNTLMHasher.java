/*
 * Exposes two static native methods, each taking byte arrays and returning a byte array.
 */
package com.solmetro.gd.utils;

public class GDNTLMHasher {
    static public native byte[] ntlmv2hmachash(byte[] writablepassword, byte[] user_unicode, byte[] auth_domain_unicode);

    static public native byte[] digest(byte[] message, byte[] ntlmChallenge);
}
