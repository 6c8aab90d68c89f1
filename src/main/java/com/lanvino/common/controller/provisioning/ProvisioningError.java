package com.lanvino.common.controller.provisioning;

/**
 * An error reported by the provisioning controller to its observers.
 */
public class ProvisioningError {
}
