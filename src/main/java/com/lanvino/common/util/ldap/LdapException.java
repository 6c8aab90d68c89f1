package com.lanvino.common.util.ldap;

/**
 * A failed LDAP directory operation; the message says why.
 */
public class LdapException extends Exception {
	private static final long serialVersionUID = 1L;

	public LdapException(String message) {
		super(message);
	}
}
