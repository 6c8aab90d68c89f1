package com.lanvino.common.util.http;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * The cookies of the embedded web pages.
 */
public class CookieUtils {

	/** Prepares the cookie store before the first web page is used. */
	@SuppressWarnings("deprecation")
	public static void createCookieManager(Context context) {
		CookieSyncManager.createInstance(context);
		CookieManager.getInstance().setAcceptCookie(true);
	}

	public static void setCookie(String url, String value) {
		CookieManager.getInstance().setCookie(url, value);
	}
}
