package com.lanvino.voip.uicontroller.contact.ldap;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the LDAP contact UI controller.
 */
public interface ILdapContactUICtrlObserver extends IUICtrlObserver {
	void onFriendsContactListUpdated();
	void onDirectoryContactListUpdated();
}
