/*
 * Callbacks for contact list changes, the first load, phone number list updates and deletions.
 */
package com.lanvino.common.controller.contact.local;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IContactsCtrlObserver extends IRealCtrlObserver {
	void onContactListChanged();

	void onContactsLoaded();

	void onPhoneNumberListUpdated();

	void onContactDeleted();
}
