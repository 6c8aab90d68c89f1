package com.lanvino.voip.uicontroller.provisioning;

/**
 * Observer of the provisioning UI controller that also follows the provisioned locale.
 */
public interface IProvisioningUiCtrlObserver extends IProvisioningUiCtrlObserverCallMgmt {
	void onLocaleChanged();
}
