package com.lanvino.common.controller.contact.ldap;

import com.lanvino.common.util.ldap.LdapException;

/**
 * The LDAP directory search: start one, read its results, look one up by name, and take the last
 * error.
 */
public interface ILdapContactCtrlEvents {

	LdapContactDataObject getContact(String nickName) throws LdapException;

	int getDirectoryListSize() throws LdapException;

	LdapContactDataObject getDirectoryContactItem(int pos) throws LdapException;

	void setDirectorySearchString(String searchString);

	String getAndEraseErrorMessage();
}
