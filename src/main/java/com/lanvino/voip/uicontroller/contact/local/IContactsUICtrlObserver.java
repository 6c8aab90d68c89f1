package com.lanvino.voip.uicontroller.contact.local;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the contacts UI controller.
 */
public interface IContactsUICtrlObserver extends IUICtrlObserver {
	void onContactListChanged();
	void onContactsLoaded();
	void onContactDeleted();
}
