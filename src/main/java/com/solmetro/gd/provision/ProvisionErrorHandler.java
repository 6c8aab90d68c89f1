package com.solmetro.gd.provision;

/**
 * Takes over provisioning errors while one is installed and active. None is installed in this
 * build, so GDEnterpriseProvisionUI reports the errors itself.
 */
public final class ProvisionErrorHandler {
    private static ProvisionErrorHandler instance = null;

    public static synchronized ProvisionErrorHandler getInstance() {
        return instance;
    }

    public boolean isActive() {
        return false;
    }

    public void handleProvisionError(int errorCode, int errorDetails) {
    }
}
