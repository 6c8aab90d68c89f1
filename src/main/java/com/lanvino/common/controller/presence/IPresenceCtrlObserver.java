/*
 * Callback delivering a remote party's presence status and note, as seen through one account.
 */
package com.lanvino.common.controller.presence;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IPresenceCtrlObserver extends IRealCtrlObserver {
	void onPresenceStatusChanged(Account account, String remoteAddress, Presence.EPresenceStatus status, String note);
}
