package com.solmetro.gt.icc;

/**
 * Result of looking up the activity that receives ICC commands for a target application.
 */
public final class IccQueryResult {
    private final boolean found;
    private final String packageName;
    private final String activityName;

    public IccQueryResult(boolean found, String packageName, String activityName) {
        this.found = found;
        this.packageName = packageName;
        this.activityName = activityName;
    }

    public boolean isFound() {
        return found;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getActivityName() {
        return activityName;
    }
}
