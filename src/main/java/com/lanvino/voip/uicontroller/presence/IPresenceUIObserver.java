package com.lanvino.voip.uicontroller.presence;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the presence UI controller: a remote party's presence changed.
 */
public interface IPresenceUIObserver extends IUICtrlObserver {
	void onPresenceStatusChanged(Account account, String remoteAddress, Presence.EPresenceStatus status, String note);
}
