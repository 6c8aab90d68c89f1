/*
 * Static helper layer for an Android app. init stores the application Context, checks that a fixed
 * set of string resources exist, then loads four typefaces from assets. Nearly every other method
 * reads resources, system services or files through that stored Context, so init must run first:
 * many getters throw a RuntimeException before it, and others dereference the context directly.
 * Costly or per-process facts (API level, CPU facts, version strings, device id, telephony
 * support) are cached in static fields, where -1, 0 or null marks "not computed yet". The
 * remaining methods are stateless helpers for strings, hashes, time text, IP text, font assignment
 * and native library loading.
 */
package com.lanvino.common.util;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.device.Device;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utils
{
	//---------------------------------------------------------------------------------------------
	// 	Public Variables
	//---------------------------------------------------------------------------------------------
	public static int mDisplayOrder = 1;
	/**
	 * Contact name ordering, stored by initContactOrder and read back by the two getters; both
	 * default to 1 before that call.
	 */
	public static int mSortOrder = 1;
	/**
	 * Created lazily by getDevice; it is public, so other code may also read or replace it
	 * directly.
	 */
	public static Device mDevice = null;

	public static String CHARSET = "utf-8";

	//---------------------------------------------------------------------------------------------
	//  Private Variables
	//---------------------------------------------------------------------------------------------
	private static final DecimalFormat numberFmt = new DecimalFormat("###,###,###,###,###");

	/**
	 * Application context set by init; null means not initialized, and isInitialized tests only
	 * this field.
	 */
	private static Context context = null;
	private static String mainClass = null;
	/**
	 * Date and hour of the last getTimestamp call; the prefix string is rebuilt only when one of
	 * them changes, so calls within the same hour reuse prevDateHourStr.
	 */
	private static int prevYear = 0;
	private static int prevMonth = 0;
	private static int prevDay = 0;
	private static int prevHour = 0;
	private static String prevDateHourStr = null;
	/**
	 * Cached values use 0 or -1 as "not computed". A lookup that yields 0 again (API level, CPU
	 * frequency, CPU count) is repeated on the next call, while the -1 tri-states are set to 0
	 * before parsing and so are never retried.
	 */
	private static int sCurrentApi = 0;
	private static int sCpuFreqKHz = 0;
	private static int sCpuCount = 0;
	private static int sCpuIsArmv7 = -1;
	private static int sCpuIsNeon = -1;
	/**
	 * Set only after every library in loadCPLibraries has loaded, so a failed attempt is tried
	 * again on the next call.
	 */
	private static boolean sNativeLibsLoaded = false;
	private static String sAppVersion = null;
	private static String sAppVersionShort = null;
	private static String sDeviceId = null;
	private static String sSystemSerialNumber = null;
	private static int sIsHugeScreenSize = -1;
	private static int sHasTelephony = -1;
	private static Typeface mainThin = null;
	/**
	 * These typefaces are loaded by init; before init they are null, and the font helpers would
	 * then pass null to setTypeface.
	 */
	private static Typeface mainRegular = null;
	private static Typeface mainBold = null;
	private static Typeface mainMono = null;
	private static String sHockeyAppCrashComment = "";
	private static String sHockeyAppCrashLogId = null;
	/**
	 * Lookup table for ConvertDtmfToInt: a symbol's position is its code, so "0" to "9" map to 0
	 * to 9, "*" to 10, "#" to 11 and "A" to "D" to 12 to 15.
	 */
	private static String[] arrayDTMF = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "#", "A", "B", "C", "D" };

	//---------------------------------------------------------------------------------------------
	//  Public
	//---------------------------------------------------------------------------------------------
	public synchronized static void init(final Context appContext, boolean force)
	{
		// Initializes once per process unless force is true; a later call without force returns
		// early and only warns when the context differs.
		android.util.Log.d("Utils", "Utils.init() called, appContext = " + appContext + getCallerStackStr(1));

		if (appContext == null) throw new RuntimeException("Invalid application context (null)");

		if ((context != null) && (force == false))
		{
			if (context != appContext) android.util.Log.w("Utils", "Utils already initialized, different context" + getCallerStackStr(1));
			return;
		}

		// The context is assigned before the resource checks because getResourceString needs it;
		// if one of them throws, the class counts as initialized but the fonts stay null.
		context = appContext;

		// Each lookup throws when its resource is missing, so a build lacking one of these strings
		// fails here rather than on first use; the returned values are discarded.
		getResourceString("app_brand");
		getResourceString("app_base_brand");
		getResourceString("app_vendor");
		getResourceString("app_vendor_long");
		getResourceString("app_name");
		getResourceString("app_name_long");
		getResourceString("app_name_alt");
		getResourceString("app_project");
		getResourceString("app_revision");
		getResourceString("app_build_job");
		getResourceString("app_build_date");
		getResourceString("app_platform");
		getResourceString("app_debug");

		//create the fonts
		mainThin = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Thin.ttf");
		mainRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
		mainBold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
		mainMono = Typeface.createFromAsset(context.getAssets(), "fonts/Mono.ttf");
	}

	public synchronized static boolean isInitialized()
	{
		return (context != null);
	}

	public synchronized static Context getContext()
	{
		return context;
	}

	public static Resources getResources()
	{
		if (isInitialized() == false) throw new RuntimeException("Utils not initialized (context = null)");
		return context.getResources();
	}
	
	/**
	 * Resolves the id from its name within this package at run time; getIdentifier returns 0 for
	 * an unknown name, and that becomes an exception rather than a null or empty result. The other
	 * getResource* methods follow the same pattern for their resource types.
	 */
	public static String getResourceString(String name)
	{
		if (isInitialized() == false) throw new RuntimeException("Utils not initialized (context = null)");
		int id = context.getResources().getIdentifier(name, "string", getPackageName());
		if (id == 0) throw new RuntimeException("Could not find string resource, name = " + name);
		return context.getString(id);
	}
	
	public static int getResourceStringId(String name)
	{
		if (isInitialized() == false) throw new RuntimeException("Utils not initialized (context = null)");
		int resId = context.getResources().getIdentifier(name, "string", getPackageName());
		if (resId == 0) throw new RuntimeException("Could not find string resource, name = " + name);
		return resId;
	}

	public static Drawable getResourceDrawable(String name)
	{
		if (isInitialized() == false) throw new RuntimeException("Utils not initialized (context = null)");
		int resId = context.getResources().getIdentifier(name, "drawable", getPackageName());
		if (resId == 0) throw new RuntimeException("Could not find drawable resource, name = " + name);
		return context.getResources().getDrawable(resId);
	}

	public static int getResourceDrawableId(String name)
	{
		if (isInitialized() == false) throw new RuntimeException("Utils not initialized (context = null)");
		int resId = context.getResources().getIdentifier(name, "drawable", getPackageName());
		if (resId == 0) throw new RuntimeException("Could not find drawable resource, name = " + name);
		return resId;
	}

	/**
	 * Decodes the resource into a new Bitmap on every call; nothing is cached.
	 */
	public static BitmapDrawable getResourceBitmapDrawable(String name)
	{
		if (isInitialized() == false) throw new RuntimeException("Utils not initialized (context = null)");
		int resId = context.getResources().getIdentifier(name, "drawable", getPackageName());
		if (resId == 0) throw new RuntimeException("Could not find drawable resource, name = " + name);
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		return new BitmapDrawable(bitmap);
	}

	public static int getResourceLayoutId(String name)
	{
		if (isInitialized() == false) throw new RuntimeException("Utils not initialized (context = null)");
		int resId = context.getResources().getIdentifier(name, "layout", getPackageName());
		if (resId == 0) throw new RuntimeException("Could not find layout resource, name = " + name);
		return resId;
	}

	/**
	 * Opens a new stream on each call; the caller owns it and must close it.
	 */
	public static InputStream getResourceRaw(String name)
	{
		if (isInitialized() == false) throw new RuntimeException("Utils not initialized (context = null)");
		int resId = context.getResources().getIdentifier(name, "raw", getPackageName());
		if (resId == 0) throw new RuntimeException("Could not find raw resource, name = " + name);
		return context.getResources().openRawResource(resId);
	}

	public static int getResourceId(String name)
	{
		if (isInitialized() == false) throw new RuntimeException("Utils not initialized (context = null)");
		int resId = context.getResources().getIdentifier(name, "id", getPackageName());
		if (resId == 0) throw new RuntimeException("Could not find ID resource, name = " + name);
		return resId;
	}

	/**
	 * True only when the app_project string equals a fixed literal; getPlatform builds its
	 * platform tag from this result.
	 */
	public static boolean isTabletApp()
	{
		return getProjectName().equals("BriaTablet");
	}

	/**
	 * Uses the context without the init check, so a call before init throws NullPointerException.
	 * The XLARGE screen size class is cached as 1 and anything else as 0.
	 */
	public static boolean isHugeScreenSize()
	{
		if (sIsHugeScreenSize == -1)
		{
		    if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
		    {
		    	sIsHugeScreenSize = 1;
		    }
		    else
		    {
		    	sIsHugeScreenSize = 0;
		    }
		}
		return (sIsHugeScreenSize == 1);
	}

	public static String getPlatform()
	{
		return isTabletApp() ? "androidtablet" : "android";
	}

	public static String getBrandName()
	{
		return getResourceString("app_brand");
	}
	
	public static String getBaseBrandName()
	{
		return getResourceString("app_base_brand");
	}

	public static String getVendorName()
	{
		return getResourceString("app_vendor");
	}

	public static String getLongVendorName()
	{
		return getResourceString("app_vendor_long");
	}

	/**
	 * When isConnPortal() is true, a fixed literal replaces the app_name resource; alert(Context,
	 * String) uses this value as its title.
	 */
	public static String getApplicationName()
	{
		return isConnPortal() ? "ConneXionONE" : getResourceString("app_name");
	}

	public static String getLongApplicationName()
	{
		return isConnPortal() ? "ConneXionONE" : getResourceString("app_name_long");
	}
	
	public static String getAltApplicationName()
	{
		return getResourceString("app_name_alt");
	}
	
	public static String getProjectName()
	{
		return getResourceString("app_project");
	}
	
	public static String getPackageName()
	{
		if (isInitialized() == false) throw new RuntimeException("Utils not initialized (context = null)");
		return context.getPackageName();
	}
	
	/**
	 * versionName is read from the package manager on first use. TextUtils.isEmpty is the cache
	 * test, so an empty result or a failed lookup is repeated on every call.
	 */
	public static String getVersion()
	{
		if (isInitialized() == false) throw new RuntimeException("Utils not initialized (context = null)");
		if (TextUtils.isEmpty(sAppVersion))
		{
			final PackageManager pm = context.getPackageManager(); 
			try
			{
				PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
				sAppVersion = pi.versionName;
			}
			catch (Exception e)
			{
				sAppVersion = "";
			}
		}
		return sAppVersion;
	}
	
	/**
	 * Keeps the text before the third dot: "1.2.3.4567" gives "1.2.3", while "1.2" has fewer than
	 * three dots and is returned whole. The loop leaves pos at the third dot or at the end, and
	 * the result is cached even when empty.
	 */
	public static String getVersion3()
	{
		if (isInitialized() == false) throw new RuntimeException("Utils not initialized (context = null)");
		if (sAppVersionShort == null)
		{
			String version = getVersion();
			final int len = version.length();
			int sepCount = 0;
			int pos = 0;
			while (pos < len)
			{
				if (version.charAt(pos) == '.')
				{
					sepCount++;
					if (sepCount >= 3) break;
				}
				pos++;
			}
			sAppVersionShort = version.substring(0, pos);
		}
		return sAppVersionShort;
	}

	public static String getRevision()
	{
		return getResourceString("app_revision");
	}
	
	public static String getFullVersion()
	{
		return getVersion() + "." + getRevision();
	}
	
	public static String getBuildJobName()
	{
		return getResourceString("app_build_job");
	}
	
	public static String getBuildDate()
	{
		return getResourceString("app_build_date");
	}
	
	public static String getBuildPlatform()
	{
		return getResourceString("app_platform");
	}
	
	/**
	 * app_build_type, app_billing_type and the resource read by the check below are not among the
	 * strings init verifies, so a missing one throws only when these methods are called.
	 */
	public static String getBuildType() 
	{
		return getResourceString("app_build_type");
	}
	
	public static String getBillingType()
	{
		return getResourceString("app_billing_type");
	}

	public static boolean isGoodDynamicsBuild()
	{
		return (getResourceString("app_gooddynamics").equals("1"));
	}

	public static boolean isEclipseBuild()
	{
		return getBuildJobName().equals("Eclipse");
	}

	/**
	 * Brand tests compare app_brand (and here also app_base_brand) with fixed literals, doing a
	 * fresh resource lookup on each call.
	 */
	public static boolean isMetaswitch()
	{
		return getBrandName().equals("Metaswitch") || getBaseBrandName().equals("Metaswitch");
	}

	public static boolean isConnPortal()
	{
		return getBrandName().equals("ConnPortal");
	}
	
	public static boolean isITP()
	{
		return getBrandName().equals("ITP");
	}

	public static boolean isIristel()
	{
		return getBrandName().equals("Iristel");
	}
	
	public static boolean isMTT()
	{
		return getBrandName().equals("MTT");
	}
	
	public static boolean isPhytter()
	{
		return getBrandName().equals("Phytter");
	}
	
	public static boolean isSatcom()
	{
		return getBrandName().equals("Satcom");
	}
	
	public static boolean isBTHipcom()
	{
		return getBrandName().equals("BTHipcom");
	}

	public static boolean isBigRiver()
	{
		return getBrandName().equals("BigRiver");
	}
	
	public static boolean isGenband()
	{
		return getBrandName().equals("GENBAND");
	}
	
	/**
	 * startsWith matches the literal itself and any longer brand that begins with it, unlike the
	 * equals tests around it.
	 */
	public static boolean isGenbandAny()
	{
		return getBrandName().startsWith("GENBAND");
	}
	
	public static boolean isRogersAny() {
        return getBrandName().startsWith("Rogers");
    }
	
	public static boolean isMaxis() {
	    return getBrandName().equals("Maxis");
	}

	public static boolean isBriaStretto() {
        return getBrandName().equals("BriaStretto");
    }

	/**
	 * The app_debug string must be exactly "1"; any other text counts as not debug.
	 */
	public static boolean isDebug()
	{
		return getResourceString("app_debug").equals("1");
	}

	public static boolean isEclipse()
	{
		return getRevision().equals("[Eclipse]");
	}

	public static String getDeviceModel()
	{
		return Build.MODEL;
	}

	public static String getDeviceManufacturer()
	{
		return Build.MANUFACTURER;
	}

	public static String getDeviceManufacturerAndModel()
	{
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/**
	 * Uses the context directly, so it needs init. When telephony returns null or an empty id, the
	 * system serial number is used instead, and whichever value results is cached.
	 */
	public static String getDeviceId()
	{
		if (sDeviceId == null)
		{
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			sDeviceId = tm.getDeviceId();
			if (TextUtils.isEmpty(sDeviceId))
			{
				sDeviceId = getSystemSerialNumber();
			}
		}
		return sDeviceId;
	}

	/**
	 * android.os.SystemProperties is not public API, so it is reached by reflection; get is
	 * static, so the receiver passed to invoke is ignored. Any failure caches the "_unknown_"
	 * marker rather than retrying.
	 */
	public static String getSystemSerialNumber()
	{
		if (sSystemSerialNumber == null)
		{
			try
			{
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get",String.class);
				sSystemSerialNumber = (String)get.invoke( c,"ro.serialno");
			}
			catch (Exception e)
			{
				sSystemSerialNumber = "_unknown_"; 
			}
		}

		return sSystemSerialNumber;
	}

	public static boolean isDisplayResolutionSupported()
	{
		if (isInitialized() == false) throw new RuntimeException("Utils not initialized (context = null)");
		// A missing bool resource reads as false here instead of throwing, unlike the other
		// resource lookups.
		int id = context.getResources().getIdentifier("supportedResolution", "bool", getPackageName());
		return (id == 0) ? false : context.getResources().getBoolean(id);
	}

	/**
	 * The SDK string is checked first because SDK_INT does not exist on API 3; on later levels the
	 * field is read reflectively. If reflection fails, the level stays 0 and isCompatible(n) is
	 * false for every n above 0.
	 */
	public static int getApiLevel()
	{
		if (sCurrentApi <= 0)
		{
			if (Build.VERSION.SDK.equalsIgnoreCase("3"))
			{
				sCurrentApi = 3;
			}
			else
			{
				try
				{
					Field fld = Build.VERSION.class.getDeclaredField("SDK_INT");
					sCurrentApi = fld.getInt(null);
				}
				catch (Exception e)
				{
					// API level stays unknown (0)
				}
			}
		}
		return sCurrentApi;
	}

	public static boolean isCompatible(int apiLevel)
	{
		return (getApiLevel() >= apiLevel);
	}

	/**
	 * Compares Build.MODEL with "sdk"; the CPU helpers use this check to supply fixed values
	 * instead of reading system files.
	 */
	public static boolean isEmulator()
	{
		return getDeviceModel().equals("sdk");
	}
	
	public static boolean isHTCWildfire()
	{
		return getDeviceModel().equals("HTC Wildfire");
	}
	
	public static boolean isMotorolaAtrix()
	{
		return getDeviceModel().equalsIgnoreCase("MB860");
	}

	public static boolean isMotorolaDroidX2()
	{
		return getDeviceModel().equalsIgnoreCase("DROID X2");
	}
	
	public static boolean isMotorolaDroidPro()
	{
		String model = getDeviceModel().toUpperCase();
		return model.equals("DROID PRO") || model.equals("MB612");
	}
	
	/**
	 * Upper-casing first makes the substring tests case-insensitive; a match on the manufacturer
	 * alone also counts.
	 */
	public static boolean isSamsung()
	{
		String model = getDeviceModel().toUpperCase();
		return  model.contains("SAMSUNG") || 
				model.contains("GT-") || 
				model.contains("SGH-") || 
				model.contains("SPH-") || 
				getDeviceManufacturer().equalsIgnoreCase("SAMSUNG");
	}
	
	public static boolean isSamsungGT5510()
	{
		return getDeviceModel().equals("GT-B5510") || getDeviceModel().equals("GT-B5510L");
	}
	
	/**
	 * An empty input is returned at once; a repeat of 0 gives "", and "ab" repeated 3 times gives
	 * "ababab".
	 */
	public static String repeatString(String str, int repeat)
	{
		if (str.length() == 0) return str;
		final StringBuilder sb = new StringBuilder(str.length() * repeat);
		for (int i = 0; i < repeat; i++)
		{
			sb.append(str);
		}
		return sb.toString();
	}
	
	/**
	 * With delimiters null, whitespace separates words; with an empty array, which is what a call
	 * with no delimiter arguments passes, the string comes back unchanged. Only the first
	 * non-delimiter after a delimiter is title-cased and other characters keep their case, so
	 * "hello big-world" with ' ' gives "Hello Big-world".
	 */
	public static String capitalize(String str, char...delimiters)
	{
	    int delimLen = (delimiters == null ? -1 : delimiters.length);
	    if (TextUtils.isEmpty(str) || delimLen == 0) return str;
	    
	    char[] buffer = str.toCharArray();
	    boolean capitalizeNext = true;
	    for (int i = 0; i < buffer.length; i++)
	    {
	        final char ch = buffer[i];
	        if (isDelimiter(ch, delimiters))
	        {
	            capitalizeNext = true;
	        }
	        else if (capitalizeNext)
	        {
	            buffer[i] = Character.toTitleCase(ch);
	            capitalizeNext = false;
	        }
	    }
	    return new String(buffer);

	}

	/**
	 * Lower-cases with the default locale first, so "hELLO wORLD" with ' ' becomes "Hello World";
	 * it has the same early return for empty input or no delimiters.
	 */
	public static String capitalizeFully(String str, char...delimiters)
	{
	    int delimLen = (delimiters == null ? -1 : delimiters.length);
	    if (TextUtils.isEmpty(str) || delimLen == 0) return str;
	    str = str.toLowerCase(Locale.getDefault());
	    return capitalize(str, delimiters);
	}
	
	/**
	 * A null array selects Character.isWhitespace; otherwise only exact matches count.
	 */
	private static boolean isDelimiter(char ch, char[] delimiters)
	{
	    if (delimiters == null)
	    {
	        return Character.isWhitespace(ch);
	    }
	    for (char delimiter : delimiters)
	    {
	        if (ch == delimiter) return true;
	    }
	    return false;
	}

	/**
	 * DecimalFormat is not thread-safe, hence the synchronized method around the shared numberFmt.
	 * Its pattern groups every three digits, so 1234567 becomes "1,234,567" with the default
	 * locale's separator.
	 */
	public synchronized static String getFormattedNum(long num)
	{
		return numberFmt.format(num);
	}

	/**
	 * Builds "YYYY-MM-DD HH:MM:SS.mmm" in local time. It is synchronized because the cached prefix
	 * and the prev* fields are shared between callers.
	 */
	public synchronized static String getTimestamp()
	{
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);
		int sec = calendar.get(Calendar.SECOND);
		int msec = calendar.get(Calendar.MILLISECOND);
		if ((year != prevYear) || (month != prevMonth) || (day != prevDay) || (hour != prevHour))
		{
			prevDateHourStr = String.format("%04d-%02d-%02d %02d:", year, month, day, hour);

			prevYear = year;
			prevMonth = month;
			prevDay = day;
			prevHour = hour;
		}

		// Minutes and seconds are padded to two digits and milliseconds to three by hand: minute
		// 5, second 7 and millisecond 42 give "05:07.042".
		StringBuilder sb = new StringBuilder(prevDateHourStr);
		if (min < 10) sb.append('0');
		sb.append(min);
		sb.append(':');
		if (sec < 10) sb.append('0');
		sb.append(sec);
		sb.append('.');
		if (msec < 100) sb.append('0');
		if (msec < 10) sb.append('0');
		sb.append(msec);

		return sb.toString();
	}

	/**
	 * nanoTime has no fixed origin, so only the difference between two readings means anything;
	 * readings taken 1.5 seconds apart differ by 1.5.
	 */
	public static double getTimer()
	{
		return System.nanoTime() / 1000000000.0;
	}

	public static synchronized String getFilesDirectory()
	{
		if (isInitialized() == false) throw new RuntimeException("Utils not initialized (context = null)");
		android.util.Log.d("Utils", "Utils.getFilesDirectory() called, context = " + context + getCallerStackStr(1));
		return context.getFilesDir().getAbsolutePath();
	}

	public static long getDataStorageTotal()
	{
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// Both factors are widened to long before multiplying so large volumes do not overflow
		// int: 1,000,000 blocks of 4096 bytes is 4,096,000,000, past the int maximum.
		return (long)stat.getBlockCount() * (long)stat.getBlockSize();
	}
	
	public static long getDataStorageFree()
	{
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		return (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
	}

	/**
	 * Relies on the UI thread being named "main"; any other thread with that name would also
	 * match.
	 */
	public static boolean isMainThread()
	{
		return Thread.currentThread().getName().equals("main");
	}

	/**
	 * Takes the stack frame at index 3 + callCount of Thread.getStackTrace, so callCount 1 reads
	 * one frame beyond index 3. The output looks like "\t[called from: common.util.Foo.bar:42]"
	 * with the package prefix stripped; index 3 itself omits "called from:", a line number of -1
	 * is left out, and a stack that is too short gives "\t[Unknown]".
	 */
	public static String getCallerStackStr(int callCount)
	{
		int idx = 3 + callCount;
		StackTraceElement[] elements = Thread.currentThread().getStackTrace();
		if (elements.length > idx)
		{
			final StackTraceElement sle = elements[idx];
			final String className = sle.getClassName();

			final StringBuilder sb = new StringBuilder(80);
			sb.append("\t[");
			if (idx > 3) sb.append("called from: ");
			final String prefix = "com.lanvino.";
			if (className.startsWith(prefix))
			{
				sb.append(className.substring(prefix.length()));
			}
			else sb.append(className);
			sb.append('.');
			sb.append(sle.getMethodName());
			final int lineNum = sle.getLineNumber();
			if (lineNum != -1)
			{
				sb.append(':');
				sb.append(lineNum);
			}
			sb.append(']');
			return sb.toString();
		}
		else
		{
			return "\t[Unknown]";
		}
	}

	/**
	 * The dialog cannot be cancelled by back or an outside touch, so the OK button, whose listener
	 * is empty, is the only way to dismiss it. getResourceDrawable("icon") throws if the app has
	 * no drawable of that name.
	 */
	public static void alert(Context context, String title, String message)
	{
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
		.setCancelable(false).setNeutralButton(android.R.string.ok,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				}
		).setIcon(
				getResourceDrawable("icon")
				).show();
	}

	public static void alert(Context context, String message)
	{
		alert(context, getApplicationName(), message);
	}


	/**
	 * getBytes uses the platform default charset, so non-ASCII input hashes according to it. Each
	 * byte becomes two lowercase hex digits, 32 characters in all; if MD5 is unavailable, the
	 * trace is printed and "" is returned.
	 */
	public static String md5hash(String text)
	{
		try
		{
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(text.getBytes());
			byte[] messageDigest = md5.digest();

			StringBuffer hexMD5 = new StringBuffer();
			for (int i = 0; i < messageDigest.length; ++i)
			{
				hexMD5.append(String.format("%02x", 0xFF & messageDigest[i]));
			}
			return hexMD5.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Bytes become uppercase hex, with "0" prefixed to single-digit values (0x0A gives "0A"), for
	 * 40 characters in all; a missing algorithm returns "".
	 */
	public static String sha1hash(String text)
	{
		try
		{
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(text.getBytes());
			byte[] messageDigest = sha1.digest();

			StringBuffer hexSHA1 = new StringBuffer();
			for (int i = 0; i < messageDigest.length; ++i)
			{
				String s = Integer.toHexString(0xFF & messageDigest[i]).toUpperCase();
				if (s.length() == 1) s = "0" + s;
				hexSHA1.append(s);
			}
			return hexSHA1.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Hashes the decimal text of a SecureRandom long with md5hash and truncates the result, so it
	 * is at most 32 characters long: a length of 8 gives 8 characters, while a length of 40 still
	 * gives 32.
	 */
	public static String makeRandomHex(int length)
	{
		if (length <= 0) return "";
		String randomNumber = String.valueOf(new SecureRandom().nextLong());
		randomNumber = md5hash(randomNumber);
		if (randomNumber.length() > length) randomNumber = randomNumber.substring(0, length);
		return randomNumber;
	}

	/**
	 * Returns null on any failure, such as a missing file or a read error, and "" for an empty
	 * file. With firstLineOnly, only the first line is returned, with no newline; otherwise every
	 * line, the last included, ends with "\n".
	 */
	public static String loadTextFile(String path, boolean firstLineOnly)
	{
		if (isInitialized() == false) throw new RuntimeException("Utils not initialized (context = null)");
		try
		{
			StringBuilder sb = new StringBuilder();
			File f = new File(path);
			InputStreamReader in = new InputStreamReader(new FileInputStream(f), "UTF8");
			BufferedReader br = new BufferedReader(in, 8*1024);
			String line;
			try
			{
			while ((line = br.readLine()) != null)
			{
				sb.append(line);
				if (firstLineOnly) break;
				sb.append("\n");
			}
			}
			finally
			{
			// The finally block runs even when readLine throws; the outer catch then turns that
			// error into a null result.
			br.close();
			in.close();
			}
			return sb.toString();
		}
		catch (Exception e)
		{
			android.util.Log.e("Utils", "loadTextFile() Exception", e);
			return null;
		}
	}

	/**
	 * Line terminators are dropped; the result is null on failure and an empty list for an empty
	 * file.
	 */
	public static ArrayList<String> loadTextFileToArray(String path)
	{
		if (isInitialized() == false) throw new RuntimeException("Utils not initialized (context = null)");
		try
		{
			ArrayList<String> arrLines = new ArrayList<String>();
			File f = new File(path);
			InputStreamReader in = new InputStreamReader(new FileInputStream(f), "UTF8");
			BufferedReader br = new BufferedReader(in, 8*1024);
			String line;
			try
			{
			while ((line = br.readLine()) != null)
			{
				arrLines.add(line);
			}
			}
			finally
			{
			br.close();
			in.close();
			}
			return arrLines;
		}
		catch (Exception e)
		{
			android.util.Log.e("Utils", "loadTextFileToArray() Exception", e);
			return null;
		}
	}
	
	/**
	 * cpuinfo_max_freq holds the value in kHz as plain text. A null or non-numeric read makes
	 * parseInt throw, which leaves 0, so the read is tried again on the next call; the emulator
	 * gets a fixed 500000.
	 */
	public synchronized static int getCPUMaxFrequencyKHz()
	{
		if (sCpuFreqKHz == 0)
		{
			if (isEmulator())
			{
				sCpuFreqKHz = 500000;
			}
			else
			{
				String s = loadTextFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", true);
				try
				{
					sCpuFreqKHz = Integer.parseInt(s);
				}
				catch (Exception e)
				{
					android.util.Log.e("Utils", "getCPUMaxFrequencyKHz() Exception", e);
					sCpuFreqKHz = 0;
				}
			}
		}
		return sCpuFreqKHz;
	}
	
	/**
	 * Any exception from File is logged and reported as a missing file.
	 */
	private static boolean fileExists(String path)
	{
		boolean exists = false;
		try
		{
			File f = new File(path);
			exists = f.exists();
		}
		catch (Exception e)
		{
			android.util.Log.e("Utils", "fileExists() Exception", e);
		}
		return exists;
	}

	/**
	 * Counts the cpu0, cpu1, ... directories and stops at the first missing index, so cpu0 to cpu3
	 * give 4, with at most 8 counted. A count of 0 is logged and, since 0 is the unset marker,
	 * counted again on the next call.
	 */
	public synchronized static int getCPUCount()
	{
		if (sCpuCount == 0)
		{
			if (isEmulator())
			{
				sCpuCount = 1;
			}
			else
			{
				final int kMaxCpus = 8;
				int count = 0;
				for (int i = 0; i < kMaxCpus; i++)
				{
					String path = String.format("/sys/devices/system/cpu/cpu%d", i);
					boolean exists = fileExists(path);
					if (exists == false) break;
					count++;
				}
				if (count == 0) android.util.Log.e("Utils", "getCPUCount() failed");
				sCpuCount = count;
			}
		}
		return sCpuCount;
	}

	/**
	 * Counts with no named word fall through to the numeric form: 3 gives "3-core" and 8 gives
	 * "8-core".
	 */
	public static String getCPUCountDesc()
	{
		int cpuCount = getCPUCount();
		return
		(cpuCount == 0) ? "unknown" :
		(cpuCount == 1) ? "single-core" :
		(cpuCount == 2) ? "dual-core" :
		(cpuCount == 4) ? "quad-core" :
		String.valueOf(cpuCount) + "-core";
	}

	public static boolean isDualCoreCPU()
	{
		int cpuCount = getCPUCount();
		return (cpuCount >= 2);
	}
	
	/**
	 * An unknown frequency (0) is not treated as slow; 800000 is slow, 950000 is not.
	 */
	public static boolean isSlowCPU()
	{
		int cpuFreqKHz = getCPUMaxFrequencyKHz();
		return (cpuFreqKHz > 0) && (cpuFreqKHz < 950000);
	}
	
	/**
	 * Both conditions must hold, so 1200000 with a single core gives false.
	 */
	public static boolean isVeryFastCPU()
	{
		int cpuFreqKHz = getCPUMaxFrequencyKHz();
		return (cpuFreqKHz >= 1150000) && isDualCoreCPU();
	}
	
	/**
	 * Only the first line starting with "CPU architecture" is examined, and a '7' or '8' anywhere
	 * in it sets the flag. Setting 0 before parsing means an unreadable file is cached as false
	 * and never read again.
	 */
	public static boolean isARMv7CPU()
	{
		if (sCpuIsArmv7 == -1)
		{
			android.util.Log.d("Utils", "isARMv7CPU() parsing /proc/cpuinfo for CPU architecture");
			sCpuIsArmv7 = 0;
			ArrayList<String> arrCpuInfo = loadTextFileToArray("/proc/cpuinfo");
			if (arrCpuInfo != null)
			{
				for (String line : arrCpuInfo)
				{
					if (line.startsWith("CPU architecture"))
					{
						if (line.contains("7") || line.contains("8")) sCpuIsArmv7 = 1;
						break;
					}
				}
			}
		}
		return (sCpuIsArmv7 == 1);
	}
	
	/**
	 * Uses the same single scan of /proc/cpuinfo as isARMv7CPU, looking for "neon" in the first
	 * "Features" line; read failures are cached as false.
	 */
	public static boolean isNeonSupportedCPU()
	{
		if (sCpuIsNeon == -1)
		{
			android.util.Log.d("Utils", "isNeonSupportedCPU() parsing /proc/cpuinfo for CPU features");
			sCpuIsNeon = 0;
			ArrayList<String> arrCpuInfo = loadTextFileToArray("/proc/cpuinfo");
			if (arrCpuInfo != null)
			{
				for (String line : arrCpuInfo)
				{
					if (line.startsWith("Features"))
					{
						if (line.contains("neon")) sCpuIsNeon = 1;
						break;
					}
				}
			}
		}
		return (sCpuIsNeon == 1);
	}
	
	/**
	 * Caches whether the device reports GSM or CDMA telephony. Below API 5, hasSystemFeature is
	 * called by reflection, and a non-Boolean result or any exception counts as false.
	 */
	public static boolean hasTelephony()
	{
		if (sHasTelephony < 0)
		{
			PackageManager pm = context.getPackageManager();

			boolean hasGSM = false;
			boolean hasCDMA = false;
			if (Utils.getApiLevel() < 5)
			{
				try
				{
					Class[] argTypes = { String.class };
					Method featureMethod = pm.getClass().getMethod("hasSystemFeature", argTypes);

		            Object retValObj = null;
		            Object[] argVals = null;
		            
		            argVals = new Object[] { PackageManager.FEATURE_TELEPHONY_GSM };
		            retValObj = featureMethod.invoke(pm, argVals);
		            hasGSM = (retValObj instanceof Boolean) ? (Boolean)retValObj : false;

		            argVals = new Object[] { PackageManager.FEATURE_TELEPHONY_CDMA };
		            retValObj = featureMethod.invoke(pm, argVals);
		            hasCDMA = (retValObj instanceof Boolean) ? (Boolean)retValObj : false;
				}
				catch (Exception e)
				{
					hasGSM = false;
				}
			}
			else
			{
				hasGSM = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM);
				hasCDMA = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CDMA);
			}
			
			sHasTelephony = (hasGSM || hasCDMA) ? 1 : 0;
		}
		return (sHasTelephony == 1);
	}
	
	/**
	 * True only in SIM_STATE_READY; no network state is checked.
	 */
	public static boolean hasInternetSupport()
	{
		return (((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSimState() ==  TelephonyManager.SIM_STATE_READY);
	}

    /**
     * Any state other than absent counts, including unknown, locked and not ready.
     */
    public static boolean isSIMcardAvailable()
    {
        return ( ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSimState() !=  TelephonyManager.SIM_STATE_ABSENT );
    }

    /**
     * isAvailable reports whether Wi-Fi connectivity is possible, whereas isWifiConnected asks
     * whether it is connected now; a null NetworkInfo reads as false in both.
     */
    public static boolean isWifiEnabled()
	{
		final ConnectivityManager conManager = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    final NetworkInfo networkInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    return  networkInfo != null && networkInfo.isAvailable();
	}
	
	public static boolean isWifiConnected()
	{
		final ConnectivityManager conManager = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    final NetworkInfo networkInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return  networkInfo != null && networkInfo.isConnected();
	}

	public static boolean isMobileNetworkEnabled()
	{
		final ConnectivityManager conManager = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    final NetworkInfo networkInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    return  networkInfo != null && networkInfo.isAvailable();
	}

	/**
	 * Creates one Device for the stored context on first use and returns that same instance
	 * afterwards.
	 */
	public static Device getDevice()
	{
		if (isInitialized() == false) throw new RuntimeException("Utils not initialized (context = null)");
		if (mDevice == null)
		{
			mDevice = new Device(context);
		}
		return mDevice;
	}

	/**
	 * Only stores the two values; getContactDisplayOrder and getContactSortOrder return them.
	 */
	public static void initContactOrder(int displayOrder, int sortOrder)
	{
		mDisplayOrder = displayOrder;
		mSortOrder = sortOrder;	
		android.util.Log.d("Utils", "displayOrder: " + displayOrder + " sortOrder: " + sortOrder);
	}
	
	public static int getContactDisplayOrder()
	{
		return mDisplayOrder;		
	}
	
	public static int getContactSortOrder()
	{
		return mSortOrder;
	}
	
	/**
	 * Checks that the files directory exists and, for the usual ".../files" layout, that the
	 * sibling "lib" directory holds libnativelib.so or libnativelibv7.so. Models of exactly five
	 * characters whose first four match one of three listed prefixes skip the library check, and
	 * any exception yields false.
	 */
	public static boolean isValidInstallation()
	{
		boolean result = false;
		
		if (isInitialized() == false) throw new RuntimeException("Utils not initialized (context = null)");	
		
		try
		{
			File filesDir = context.getFilesDir();
			if (filesDir.exists() == false)
			{
				android.util.Log.e("Utils", "isValidInstallation() failed: cannot access files directory!");
				return false;
			}
			
			String model = getDeviceModel();
			if (model.length() == 5)
			{
				String s = model.substring(0, 4);
				if (s.equals("C650") || s.equals("C660") || s.equals("C210")) return true;
			}

			String dirFiles = filesDir.getAbsolutePath();
			boolean ok = false;
			if (dirFiles.endsWith("/files"))
			{
				// Drops the 6-character "/files" suffix, so "/data/data/pkg/files" becomes
				// "/data/data/pkg/lib".
				String dirLib = dirFiles.substring(0, dirFiles.length() - 6) + "/lib";
				File libPlain = new File(dirLib + "/libnativelib.so");
				File libV7 = new File(dirLib + "/libnativelibv7.so");
				ok = libPlain.exists() || libV7.exists();
				if (ok == false)
				{
					android.util.Log.e("Utils", "isValidInstallation() failed: required libraries not found!");
				}
			}
			else
			{
				// Any other directory layout only produces a warning and is accepted.
				android.util.Log.w("Utils", "isValidInstallation() warning, files directory: " + dirFiles);
				ok = true;
			}

			result = ok;
		}
		catch (Exception e)
		{
			android.util.Log.e("Utils", "isValidInstallation() exception", e);
		}
		
		return result;
	}

	/**
	 * Loads two prerequisite libraries first, outside the try, so their failure propagates as the
	 * original error. The list is then loaded in order, with a "v7" suffix on each name when the
	 * CPU is ARMv7 with NEON.
	 */
	public synchronized static void loadCPLibraries()
	{
		android.util.Log.d("Utils", "Utils.loadCPLibraries() called");
		if (sNativeLibsLoaded == false)
		{
			final boolean isNeonSupported = Utils.isNeonSupportedCPU();
			final boolean isArm7Device = Utils.isARMv7CPU();
			final boolean isArm7wNeon = isNeonSupported && isArm7Device;
			android.util.Log.d("Utils", "isNeonSupported = " + isNeonSupported);
			android.util.Log.d("Utils", "isArm7Device = " + isArm7Device);
			android.util.Log.d("Utils", "isArm7wNeon = " + isArm7wNeon);

			android.util.Log.d("Utils", "Loading native libraries...");
			
			final String[] arrLibs =
			{
				"vsshcommon",
				"vsshencoder",
				"vsshdecoder",
				"vpx",
				"cpcldap",
				"cpcxmpp",
				"nativelib",
			};
			
			String lastLibName = "";

			// stays true until the first library has loaded; if the first v7 library
			// fails, the plain libraries are loaded instead
			boolean loadDefaultLibs = true;

			System.loadLibrary("cpccrypto");
			System.loadLibrary("cpcssl");

			try
			{
				for (String libName : arrLibs)
				{
					String loadName = isArm7wNeon ? (libName + "v7") : libName;
					lastLibName = loadName;
					// loadDefaultLibs turns false after the first successful load, so only a
					// failure on the very first v7 library leads to the fallback.
					System.loadLibrary(loadName);
					loadDefaultLibs = false;
				}
			}
			catch (Throwable e)
			{
				// Any other failure, including a v7 failure after the first library loaded, is
				// wrapped and rethrown, leaving sNativeLibsLoaded false.
				if (isArm7wNeon && loadDefaultLibs)
				{
					android.util.Log.w("Utils", "Failed to load v7 native library: " + lastLibName + ". Trying to load default libraries instead.");
				}
				else
				{
					android.util.Log.e("Utils", "Error loading native library: " + lastLibName);
					throw new RuntimeException(e); //rethrow exception
				}
			}
			
			// The fallback loads every library in the list again under its plain name.
			if (loadDefaultLibs)
			{
				try
				{
					for (String libName : arrLibs)
					{
						lastLibName = libName;
						System.loadLibrary(libName);
					}
				}
				catch (Throwable e)
				{
					android.util.Log.e("Utils", "Error loading native library: " + lastLibName);
					throw new RuntimeException(e); //rethrow exception
				}
			}
			sNativeLibsLoaded = true;
			android.util.Log.d("Utils", "Native libraries loaded successfully");
		}
	}
	
	public static Bitmap fastBlur(Bitmap originalBitmap, int radius)
	{
		// blurring is disabled, the bitmap is returned unchanged
		return originalBitmap;
	}

	/**
	 * Walks the view tree depth-first: nested groups recurse with the same flag, and each leaf
	 * that is a TextView goes to applyFontToTextView. A null group is ignored.
	 */
	public static void applyFontsToAllChildViews(ViewGroup viewGroup, boolean allChildView)
	{
		if (viewGroup != null) 
		{
			int childCount = viewGroup.getChildCount();

			for (int i = 0; i < childCount; i++) 
			{
				View nextChild = viewGroup.getChildAt(i);
				if (nextChild instanceof ViewGroup)
				{
					applyFontsToAllChildViews((ViewGroup)nextChild, allChildView);
				} 
				else if (nextChild instanceof TextView) 
				{
					applyFontToTextView((TextView)nextChild, allChildView);
				}
				else if (nextChild instanceof EditText) 
				{
					applyFontToEditText((EditText)nextChild, allChildView);
				}
				else if (nextChild instanceof Button) 
				{
					applyFontToButton((Button)nextChild, allChildView);
				}
			}
		}
	}

	/**
	 * Maps the current style to one of the init typefaces. With allChildView true, bold stays bold
	 * and normal becomes regular; with false, bold becomes regular and normal becomes thin. Other
	 * styles, such as italic, keep their typeface, and a view with no typeface is treated as
	 * normal.
	 */
	public static void applyFontToTextView(TextView textView, boolean allChildView)
	{
		if (textView != null)
		{
			Typeface tf = textView.getTypeface();
			if (tf == null)
			{
				android.util.Log.w("Utils-Typeface", "Setting 'sans' typeface");
				tf = Typeface.SANS_SERIF;
			}

			if (tf.getStyle() == Typeface.BOLD && allChildView)
			{
				textView.setTypeface(mainBold);
			}
			else if (tf.getStyle() == Typeface.BOLD && !allChildView)
			{
				textView.setTypeface(mainRegular);
			}
			else if (tf.getStyle() == Typeface.NORMAL && !allChildView)
			{
				textView.setTypeface(mainThin);
			}
			else if (tf.getStyle() == Typeface.NORMAL && allChildView)
			{
				textView.setTypeface(mainRegular);
			}
		}
	}

	/**
	 * Applies the same style mapping as applyFontToTextView.
	 */
	public static void applyFontToEditText(EditText editText, boolean allChildView)
	{
		if (editText != null)
		{
			Typeface tf = editText.getTypeface();
			if (tf == null)
			{
				android.util.Log.w("Utils-Typeface", "Setting 'sans' typeface");
				tf = Typeface.SANS_SERIF;
			}

			if (tf.getStyle() == Typeface.BOLD && allChildView)
			{
				editText.setTypeface(mainBold);
			}
			else if (tf.getStyle() == Typeface.BOLD && !allChildView)
			{
				editText.setTypeface(mainRegular);
			}
			else if (tf.getStyle() == Typeface.NORMAL && !allChildView)
			{
				editText.setTypeface(mainThin);
			}
			else if (tf.getStyle() == Typeface.NORMAL && allChildView)
			{
				editText.setTypeface(mainRegular);
			}
		}
	}

	/**
	 * Applies the same style mapping as applyFontToTextView.
	 */
	public static void applyFontToButton(Button button, boolean allChildView)
	{
		if (button != null)
		{
			Typeface tf = button.getTypeface();
			if (tf == null)
			{
				android.util.Log.w("Utils-Typeface", "Setting 'sans' typeface");
				tf = Typeface.SANS_SERIF;
			}

			if (tf.getStyle() == Typeface.BOLD && allChildView)
			{
				button.setTypeface(mainBold);
			}
			else if (tf.getStyle() == Typeface.BOLD && !allChildView)
			{
				button.setTypeface(mainRegular);
			}
			else if (tf.getStyle() == Typeface.NORMAL && !allChildView)
			{
				button.setTypeface(mainThin);
			}
			else if (tf.getStyle() == Typeface.NORMAL && allChildView)
			{
				button.setTypeface(mainRegular);
			}
		}
	}

	/**
	 * Ignores the current style: regular when allChildView is true, thin otherwise.
	 */
	public static void forceThinFont(TextView textView, boolean allChildView)
	{
		if (textView != null)
		{
			if (allChildView)
			{
				textView.setTypeface(mainRegular);
			}
			else 
			{
				textView.setTypeface(mainThin);
			}
		}
	}

	public static void applyMonoFontToTextView(TextView textView)
	{
		if (textView != null)
		{
			textView.setTypeface(mainMono);
		}
	}

	/**
	 * False when there is no phone radio, or when the SIM is absent or its state is unknown.
	 */
	public static boolean isSmartPhoneDevice()
	{
		Context context = Utils.getContext();
		TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
		return !(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE || telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT || telephonyManager.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN);
	}

	/**
	 * Turns the age of time, in epoch milliseconds, into a phrase taken from the fuzzyTime_*
	 * string resources; equal or future times give the "just now" string.
	 */
	public static String makeFuzzyTime(long time, boolean showSecond)
	{
		String fuzzyTime;

		int [] elapsedTimeBase = {60, 60, 24, 30, 12, Integer.MAX_VALUE};

		long now = System.currentTimeMillis();
		long diff = (now - time);
		if( diff <= 0) // future times are shown as "just now"
		{
			fuzzyTime = getResourceString("fuzzyTime_justNow"); 
		} 
		else 
		{
			// Dividing in turn by 60, 60, 24, 30 and 12 climbs from seconds towards years while
			// the value still exceeds the next base, and i counts the steps to pick the unit. For
			// 7200 seconds, 7200 becomes 120 (i 1), then 2 (i 2), and 2 is not above 24, so the
			// result is "2 hours". Exactly 60 seconds is not above 60 and stays in seconds.
			diff = diff / 1000;
			int i = 0;
			while( elapsedTimeBase[i] < diff && i < 5) 
			{
				diff /= elapsedTimeBase[i];
				i++;
			}

			switch( i )
			{
			// Below one minute, showSecond false reports one minute instead of a number of
			// seconds.
			case 0:
					if(showSecond == false)
					{ 
						fuzzyTime = getResourceString("fuzzyTime_single_minute");
					} 
					else if( diff == 1) 
					{
						fuzzyTime = getResourceString("fuzzyTime_single_second" );
					} 
					else {
						// The plural strings are format patterns that receive diff as a long.
						fuzzyTime = String.format(getResourceString("fuzzyTime_plural_second" ), diff ) ;
					}
					break;

			case 1:
					if( diff == 1) 
					{
						fuzzyTime = getResourceString("fuzzyTime_single_minute");
					} 
					else 
					{
						fuzzyTime = String.format(getResourceString("fuzzyTime_plural_minute"), diff ) ;
					}
					break;

			case 2:
					if( diff == 1) 
					{
						fuzzyTime = getResourceString("fuzzyTime_single_hour" );
					} 
					else 
					{
						fuzzyTime = String.format(getResourceString("fuzzyTime_plural_hour" ), diff ) ;                        
					}
					break;

			case 3:
					if( diff == 1) {
						fuzzyTime = getResourceString("fuzzyTime_single_day" );
					} 
					else 
					{
						fuzzyTime = String.format(getResourceString("fuzzyTime_plural_day"), diff ) ;
					}
					break;

			case 4:
					if( diff == 1) 
					{
						fuzzyTime = getResourceString("fuzzyTime_single_month" );
					} 
					else 
					{
						fuzzyTime = String.format(getResourceString("fuzzyTime_plural_month"), diff ) ;
					}
					break;

			default:
					if( diff == 1) 
					{
						fuzzyTime = getResourceString("fuzzyTime_single_year"); 
					} 
					else 
					{
						fuzzyTime = String.format(getResourceString("fuzzyTime_plural_year"), diff ) ;
					}
					break;
			}
		}

		return fuzzyTime;
	}
	
	/**
	 * Dates from today keep the short time; earlier dates keep formatSameDayTime's short date
	 * unless a case below applies, and future dates return that plain string.
	 */
	public static String makeFormattedTimeString(Date date)
	{
		int [] elapsedTimeBase = {60, 60, 24, 7, 12, Integer.MAX_VALUE};
		
		long time = date.getTime();
		
		long now = System.currentTimeMillis();
		long diff = (now - time);
		String timeStr = ((String)DateUtils.formatSameDayTime(time, now, java.text.DateFormat.SHORT, java.text.DateFormat.SHORT));
		
		if( diff <= 0) // future times keep the plain time string
		{
			return timeStr;
		} 
		else 
		{
			diff = diff / 1000; // seconds
			
			Calendar cal1 = Calendar.getInstance();
			cal1.setTime(date); 
			// Weekday numbers follow Calendar (Sunday 1 to Saturday 7), so a Monday (2) date seen
			// on a Tuesday (3) within 259200 seconds (3 days) gives the single-day string.
			int time_day = cal1.get(Calendar.DAY_OF_WEEK);
	        cal1 = Calendar.getInstance();
	        int today = cal1.get(Calendar.DAY_OF_WEEK);
	        
	        // the previous weekday uses the single-day string
			if( (today - time_day == 1) && diff < 259200L )
			{
				timeStr = Utils.getResourceString("fuzzyTime_single_day");
				return timeStr;
			}
			
			
			// The bases 60, 60 and 24 reduce the age to days, and stopping at i 3 means more than
			// 24 hours but at most 7 days. For 259200 seconds the steps give 4320, 72 and 3,
			// stopping at i 3, which yields the weekday name; longer ages keep timeStr.
			int i = 0;
			while( elapsedTimeBase[i] < diff && i < 5) 
			{
				diff /= elapsedTimeBase[i];
				i++;
			}

			switch( i )
			{
			case 3:
					// within a week, show the weekday name
					SimpleDateFormat sdf = new SimpleDateFormat("EEEE", java.util.Locale.getDefault());
					timeStr = sdf.format(date); 
					break;

			default:	
					break;
			}
		}
		
		return timeStr;
	}

	/**
	 * Length 4 gives dotted decimal, and length 16 gives eight colon-separated hex groups with no
	 * leading zeros and no "::" shortening; null gives null and any other length gives "".
	 */
	public static String getIpAddressAsText(byte[] arrAddr)
	{
		if(arrAddr == null)
		{
			android.util.Log.e("Utils", "Parameter arrAddr is null.");
			return null;
		}
		
		boolean isIPv6;
		
		// 4 bytes: IPv4, 16 bytes: IPv6
		if(arrAddr.length == 4)
		{
			isIPv6 = false;
		}
		else if(arrAddr.length == 16)
		{
			isIPv6 = true;
		}
		else
		{
			android.util.Log.e("Utils", "Incorrect size of array arrAddr " + arrAddr.length );
			return "";
			
		}
		
		StringBuilder tmp = new StringBuilder();
		
		if(isIPv6)
		{
			int value;
			
			for(int index=0; index < 16; index++)
			{
				// Joins two bytes into one 16-bit group and advances index an extra step, so bytes
				// 0x00,0x01 print "1"; no colon follows the pair that ends at index 15.
				value = ((arrAddr[index] & 0xFF) << 8 | (arrAddr[index+1] & 0xFF)) & 0x0000FFFF;
				index++;

				tmp.append(Integer.toHexString(value));
				if(index!=15)
					tmp.append(":");
			}
		}
		else
		{		
			for(int iIPByte=0; iIPByte<arrAddr.length; iIPByte++ )
			{
				tmp.append(arrAddr[iIPByte] & 0x00FF);

				if(iIPByte!=arrAddr.length-1)
				{
					tmp.append(".");
				}
			}
		}
		return tmp.toString();
	}
	
	/**
	 * Compares the top activity of the most recent task with each activity this package declares,
	 * and a match means foreground. An empty task list means background, and a failed package
	 * lookup is treated as foreground.
	 */
	public static boolean isApplicationInBackground() 
	{
	    boolean isBackground = true;
	    
	    ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
	    if (!tasks.isEmpty())
	    {
	        ComponentName topActivity = tasks.get(0).topActivity;
	        try
	        {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
		        for (ActivityInfo a : packageInfo.activities)
		        {
		            if (topActivity.getClassName().equals(a.name))
		            {
		                isBackground = false;
		            }
		        }
	        }
	        catch (PackageManager.NameNotFoundException e)
	        {
	        	isBackground = false;
			}
	    }
	    else
	    {
	    	isBackground = true;
	    }
	    
	    android.util.Log.d("Utils","isApplicationInBackground() - " + isBackground);
	    
	    return isBackground;
	}
	
	public static boolean isScreenOn()
	{
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		

		return pm.isScreenOn();
	}


	/**
	 * Unlike isWifiConnected, this looks only at the active default network; no active network
	 * means false.
	 */
	public static boolean isConnectedToWiFi()
	{
		boolean bWifiConnected = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null)
		{
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null)
			{
				bWifiConnected = (ni.getType() == ConnectivityManager.TYPE_WIFI);
			}
		}

		return bWifiConnected;
	}


	/**
	 * Removes spaces, parentheses and hyphens and keeps everything else, so "(12) 34-56" becomes
	 * "123456"; null is returned as null.
	 */
	public static String stripPhoneNumber(String phoneNumber)
	{
		if(phoneNumber != null)
		{
			String newPhoneNumber = "";
			for (int i = 0; i < phoneNumber.length(); i++)
			{
				if (!(phoneNumber.charAt(i) == ' ' || phoneNumber.charAt(i) == '(' || phoneNumber.charAt(i) == ')' || phoneNumber.charAt(i) == '-'))
				{
					newPhoneNumber += phoneNumber.charAt(i);
				}
			}
			phoneNumber = newPhoneNumber;			
		}
				
		return phoneNumber;
	}
	
	
	public static String getPartBeforeAtSign( String phoneNumberURI )
	{
		if(phoneNumberURI == null)
		{
			return "";
		}
		phoneNumberURI = phoneNumberURI.trim();
		int indexOfAt = phoneNumberURI.indexOf("@");
		
		// without '@' the trimmed string is returned as it is
		if(indexOfAt >= 0 )
		{
			if( indexOfAt == 0)
				return "";
			else
			{
				phoneNumberURI = phoneNumberURI.substring(0, indexOfAt);	
			}
		}
		return phoneNumberURI;
	}
	
/**
 * Removes "#", "0x" or "0X" (replace drops every occurrence, not only the leading one). For the
 * listed colour settings it then swaps the alpha for a fixed "80" or "85". Six hex digits are
 * taken as having no alpha, and any other length loses its first two characters as alpha, so
 * "#FF112233" becomes "80112233" for ColorSelection. Other settings get the stripped value back.
 */
public static String correctTransparencyIfNecessary(String color, ESetting selection)
{
	String colorValue = color ;

	//correct key color
	if( colorValue.startsWith( "#") )
	{
		colorValue = colorValue.replace("#", "");
	}
	if( colorValue.startsWith("0x") )
	{
		colorValue = colorValue.replace("0x", "");
	}
	if( colorValue.startsWith("0X") )
	{
		colorValue = colorValue.replace("0X", "");
	}
	
	int startIdx = 2;
	
	if(colorValue.length() == 6 ) // we don't has alpha value
	{
		startIdx = 0;
	} 
	
	if(selection == ESetting.ColorSelection)
	{
		colorValue = colorValue.substring(startIdx);
		android.util.Log.d( "ColorPickerScreen", "Color made semi-transparent (80): " + colorValue );
		colorValue = "80"+colorValue; // set alpha value to 80
	}
	else if(selection == ESetting.ColorCallKeypadBackground || selection == ESetting.ColorCallBackground)
	{
		colorValue = colorValue.substring(startIdx);
		android.util.Log.d( "ColorPickerScreen", "Color made semi-transparent (85): " + colorValue );
		colorValue = "85"+colorValue; // set alpha value to 85
	}
    
    return colorValue;
  }

    
	/**
	 * Matches arrayDTMF case-insensitively, so "b" gives 13; unmatched or null input gives -1.
	 */
	public static int ConvertDtmfToInt(String DTMF)
	{
		for (int i = 0; i < arrayDTMF.length; i++)
		{
			if (arrayDTMF[i].equalsIgnoreCase(DTMF))
			{		
				return i;
			}
		}
		return -1;	
	}

	/**
	 * Returns the text from the project's Log.getSystemLogAsString helper, called with fixed size
	 * arguments, after logging its length.
	 */
	public static String getHockeyAppCrashDescription()
	{
		String crashLog = com.lanvino.common.util.Log.getSystemLogAsString(5000, 600*1024);
		android.util.Log.d("Utils", "Crash description size: " + crashLog.length());
		return crashLog;
	}

	/**
	 * Writes an .hprof file named after the application into the external storage root; any error
	 * is logged and not thrown.
	 */
	synchronized public static void createHeapDump()
	{
		try
		{
			String storagePath = Environment.getExternalStorageDirectory().getPath();
			String filePath = storagePath + "/" + getApplicationName() + ".hprof";
			android.util.Log.d("Utils", "Dump hprof data to file: " + filePath);
			Debug.dumpHprofData(filePath);
		}
		catch (Exception e)
		{
			android.util.Log.e("Utils", "Unable to dump hprof data", e);
		}
	}



}
