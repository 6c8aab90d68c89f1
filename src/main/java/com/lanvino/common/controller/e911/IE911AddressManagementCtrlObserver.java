/*
 * Called on the main thread after a fetched E911 address is stored.
 */
package com.lanvino.common.controller.e911;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IE911AddressManagementCtrlObserver extends IRealCtrlObserver {
	void onE911AddressUpdated();
}
