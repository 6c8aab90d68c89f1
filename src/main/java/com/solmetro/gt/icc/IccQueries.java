/*
 * Asks the package manager for all activities that handle the ICC command intent action, returning
 * the matches unfiltered, so one package may appear more than once.
 */
package com.solmetro.gt.icc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Helper class containing ICC queries.
 *
 */
public final class IccQueries {
    public static List<ResolveInfo> queryIccActivities(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent iccIntent = new Intent("com.solmetro.gd.intent.action.ACTION_ICC_COMMAND");
        // Flags 0 request no extra detail; an empty list means no installed activity handles the
        // action.
        List<ResolveInfo> iccActivityList =
                packageManager.queryIntentActivities(iccIntent, 0);
        return iccActivityList;
    }
}
