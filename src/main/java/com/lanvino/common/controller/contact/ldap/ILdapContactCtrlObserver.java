package com.lanvino.common.controller.contact.ldap;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Told when the LDAP friends or the directory search results changed; a failed search is told as
 * a change too, with its error waiting in getAndEraseErrorMessage.
 */
public interface ILdapContactCtrlObserver extends IRealCtrlObserver {
	void onFriendsContactListUpdated();

	void onDirectoryContactListUpdated();
}
