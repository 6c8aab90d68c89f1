/*
 * Declares the directory search of the LDAP contact screens: set a query, read results by position
 * and list size, fetch one contact by key, and check whether a search runs and any one-time error
 * text.
 */
package com.lanvino.voip.uicontroller.contact.ldap;

import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.util.ldap.LdapException;

/**
 * Events of the LDAP contact UI controller: the directory search.
 */
public interface ILdapContactUICtrlEvents extends IUICtrlEvents {
	public enum ELdapContactUIState implements IUIStateEnum {
		eDefault
	}

	LdapContactDataObject getDirectoryContactItem(int position) throws LdapException;

	int getDirectoryListSize() throws LdapException;

	void setDirectorySearchString(String query);

	LdapContactDataObject getContact(String key) throws LdapException;

	boolean isOngoingSearch();

	String getAndEraseErrorMessage();
}
