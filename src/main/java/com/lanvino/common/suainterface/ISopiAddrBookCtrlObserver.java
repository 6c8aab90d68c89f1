package com.lanvino.common.suainterface;

/**
 * What the Genband address book subscription reports: a change of the address book, and the
 * result of starting and stopping the subscription.
 */
public interface ISopiAddrBookCtrlObserver {
	void onAddressBookChanged(int updateType, String accountId);

	void onSubscriptionStartResult(int statusCode);

	void onSubscriptionStopResult(int statusCode);
}
