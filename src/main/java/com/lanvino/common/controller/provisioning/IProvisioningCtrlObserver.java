package com.lanvino.common.controller.provisioning;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of the provisioning controller: login state changes and provisioning errors.
 */
public interface IProvisioningCtrlObserver extends IRealCtrlObserver {
	void onProvisioningError(ProvisioningError error);
	void onProvisioningLoginStateChanged(EProvisioningLoginState state);
}
