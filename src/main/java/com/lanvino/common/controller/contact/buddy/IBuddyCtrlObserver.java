/*
 * Callbacks for buddy list, presence, filter and request changes; onBuddyRequestNumberChanged
 * carries both the new-request count and the total count.
 */
package com.lanvino.common.controller.contact.buddy;

import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IBuddyCtrlObserver extends IRealCtrlObserver {
	void onBuddyListUpdated();

	void onBuddyPresenceChanged(Presence presence);

	void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType filterType);

	void onSubscriptionRequest();

	void onBuddyRequestNumberChanged(int newRequestCount, int allRequestsCount);
}
