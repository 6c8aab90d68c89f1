/*
 * Immutable value for the installed GFE package: its package name, the activity that receives ICC
 * commands and its ICC version, stored exactly as passed to the constructor. Nothing is checked,
 * so null arguments stay null.
 */
package com.solmetro.gt.gfe.util;

/**
 * The installed GFE package: its name, ICC receiving activity and ICC version.
 */
public final class GfePackage {
    private final String packageName;
    private final String iccReceivingActivityName;
    private final String version;

    public GfePackage(String packageName, String iccReceivingActivityName, String version) {
        this.packageName = packageName;
        this.iccReceivingActivityName = iccReceivingActivityName;
        this.version = version;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getIccReceivingActivityName() {
        return iccReceivingActivityName;
    }

    public String getVersion() {
        return version;
    }
}
