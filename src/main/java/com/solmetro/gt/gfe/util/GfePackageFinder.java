package com.solmetro.gt.gfe.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import com.solmetro.gt.icc.IccQueries;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Encapsulates GFE package discovery algorithm.
 */
public final class GfePackageFinder {

  /**
   * Finds the GFE package among the applications handling ICC.
   *
   * @return GFE package, or <code>null</code> if none is found.
   */
  public static GfePackage findGfePackage(final Context context) {
    // Returns the first ICC activity whose name contains its package name with the variant
    // removed. Later matches are ignored.
    GfePackage result = null;
    final List<ResolveInfo> iccActivities = IccQueries.queryIccActivities(context);
    final PackageManager packageManager = context.getPackageManager();

    // there may be returned several ActivityInfos
    // find the GFE ICC Activity
    for (ResolveInfo activityInfo : iccActivities) {
      // strip possible variant part of the package name
      String pkg = stripGfeVariant(activityInfo.activityInfo.applicationInfo.packageName);
      if (pkg != null) {
        final String activityName = activityInfo.activityInfo.name;
        // An activity whose class name does not contain the stripped package name is passed over.
        final int startIndex = activityName.indexOf(pkg);
        if (startIndex != -1) {
          String packageVersion = null;
          ApplicationInfo applicationInfo = null;
          try {
            // Metadata is read for the stripped name, which may differ from the package that
            // answered the query. If no such package is installed, the version stays null.
            applicationInfo = packageManager
                .getApplicationInfo(pkg,
                        PackageManager.GET_META_DATA);
          } catch (final PackageManager.NameNotFoundException e) {
            // Don't care. We'll deal with application info == null
            // just fine.
          }
          final Bundle metaData = applicationInfo != null ? applicationInfo.metaData : null;
          if (metaData != null) {
            packageVersion = metaData.getString("IccVersionName");
          } else {
    	    // LOG debug as this is potential problem
    	    // when you're trying to find out why there are
    	    // no meta data!
            Log.d("getGfePackage", "No metadata found from GFE AndroidManifest.");
          }

          result = new GfePackage(pkg, activityName,
              packageVersion);
          break;
        }
      }
    }
    return result;
  }

  /**
   * Matches com.solmetro.android.<variant>gfe with optional .edge and .corp.<name> suffixes. Group 1
   * is the variant, e.g. "com.solmetro.android.xgfe.edge" becomes "com.solmetro.android.gfe.edge".
   */
  private static final Pattern packagePattern = Pattern
      .compile("com\\.good\\.android\\.([^.]*)gfe(?:\\.edge)?(?:\\.corp\\.[^.]+)?");

  /**
   * Returns null for any name that does not match the whole pattern. A name with an empty variant
   * comes back unchanged.
   */
  public static String stripGfeVariant(final String packageString) {
    String result = null;
    final Matcher matcher = packagePattern.matcher(packageString);
    if (matcher.matches()) {
      final int start = matcher.start(1);
      final int end = matcher.end(1);
      if (start == end) {
        result = packageString;
      } else {
        result = packageString.substring(0, start)
            + packageString.substring(end);
      }
    }
    return result;
  }
}
