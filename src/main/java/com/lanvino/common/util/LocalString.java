/*
 * Looks up localized strings from the app's resources and fills ${...} brand placeholders with
 * values from Utils. setContext must run before any lookup, because the resources field stays null
 * until then.
 */
package com.lanvino.common.util;

import android.content.Context;
import android.content.res.Resources;

import com.lanvino.common.controller.contact.local.data.PhoneNumber;

public class LocalString {
	private static Resources msResources;

	public static void setContext(Context context) {
		msResources = context.getResources();
		//Forces init of static localized strings.
		PhoneNumber.initStrings();
	}

	public static String getStr(int iStringID) {
		return msResources.getString(iStringID);
	}

	public static String getExtStr(int iStringID) {
		// Meant for strings that hold placeholders; a string with none is logged as an error but
		// still returned unchanged.
		String extStr = msResources.getString(iStringID);
		if (extStr.indexOf("${") != -1) {
			extStr = getBrandedString(extStr);
		}
		else {
			Log.e("LocalString", "getExtStr() String does not contain template variables: "+extStr);
		}
		return extStr;
	}

	public static String getStr(int iStringID, Object ... formatArgs) {
		return msResources.getString(iStringID, formatArgs);
	}

	public static String getBrandedString(String s) {
		// Each known placeholder is replaced everywhere it appears, so "${appName} ${appVersion}"
		// becomes the name and the version. Tokens include their closing brace, so ${appName}
		// never matches inside ${appNameUpper}, nor ${appVersion} inside ${appVersion3}.
		if (s.contains("${")) {
			if (s.contains("${appPlatform}")) {
				s = s.replace("${appPlatform}", Utils.getPlatform());
			}
			if (s.contains("${appBrand}")) {
				s = s.replace("${appBrand}", Utils.getBrandName());
			}
			if (s.contains("${appBaseBrand}")) {
				s = s.replace("${appBaseBrand}", Utils.getBaseBrandName());
			}
			if (s.contains("${appName}")) {
				s = s.replace("${appName}", Utils.getApplicationName());
			}
			if (s.contains("${appNameUpper}")) {
				s = s.replace("${appNameUpper}", Utils.getApplicationName().toUpperCase());
			}
			if (s.contains("${appNameLong}")) {
				s = s.replace("${appNameLong}", Utils.getLongApplicationName());
			}
			if (s.contains("${appNameAlt}")) {
				s = s.replace("${appNameAlt}", Utils.getAltApplicationName());
			}
			if (s.contains("${appVendor}")) {
				s = s.replace("${appVendor}", Utils.getVendorName());
			}
			if (s.contains("${appVendorLong}")) {
				s = s.replace("${appVendorLong}", Utils.getLongVendorName());
			}
			if (s.contains("${appVersion}")) {
				s = s.replace("${appVersion}", Utils.getVersion());
			}
			if (s.contains("${appVersion3}")) {
				s = s.replace("${appVersion3}", Utils.getVersion3());
			}
			if (s.contains("${appRevision}")) {
				s = s.replace("${appRevision}", Utils.getRevision());
			}
			// Any "${" still left after the known tokens only triggers a warning and stays in the
			// returned text.
			if (s.contains("${")) {
				Log.w("LocalString", "getBrandedString() String may contain unknown template variables: "+s);
			}
		}
		return s;
	}

}
