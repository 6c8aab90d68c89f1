package com.lanvino.common.controller.contact.bw;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Told when a load of the BroadWorks enterprise directory ended, after a success or a failure.
 */
public interface IBWContactCtrlObserver extends IRealCtrlObserver {
	void onContactListUpdated();
}
