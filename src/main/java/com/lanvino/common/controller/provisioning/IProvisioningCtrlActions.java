package com.lanvino.common.controller.provisioning;

/**
 * Actions of the provisioning controller.
 */
public interface IProvisioningCtrlActions {
}
