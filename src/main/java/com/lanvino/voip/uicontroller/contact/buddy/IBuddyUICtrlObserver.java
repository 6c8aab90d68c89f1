/*
 * Callbacks to buddy screens when the buddy list changes, when either filter changes, or when the
 * new and total request counts change.
 */
package com.lanvino.voip.uicontroller.contact.buddy;

import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the buddy UI controller.
 */
public interface IBuddyUICtrlObserver extends IUICtrlObserver {
	void onBuddyListUpdated();
	void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType filterType);
	void onContactFilterChanged(IBuddyUICtrlEvents.EContactFilterType filterType);
	void onBuddyRequestNumberChanged(int newRequests, int allRequests);
}
