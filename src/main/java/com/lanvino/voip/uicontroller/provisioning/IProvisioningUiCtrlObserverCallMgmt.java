package com.lanvino.voip.uicontroller.provisioning;

import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer of the provisioning UI controller: login state, provisioning errors and the request
 * to tell the user that the server logged them out.
 */
public interface IProvisioningUiCtrlObserverCallMgmt extends IUICtrlObserver {
	void onProvisioningError(ProvisioningError error);
	void onProvisioningLoginStateChanged(EProvisioningLoginState state);
	void showRegeventDialog();
}
