package com.lanvino.voip.uicontroller.provisioning;

import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * Actions of the provisioning UI controller: logging in to and out of the provisioning server.
 */
public interface IProvisioningUiCtrlActions extends IUICtrlEvents {
	public enum EProvisioningUiState implements IUIStateEnum {
	}

	EProvisioningLoginState getLoginState();

	void logIn(String username, String password, String serverUrl, boolean reportErrors);

	void logOut();
}
