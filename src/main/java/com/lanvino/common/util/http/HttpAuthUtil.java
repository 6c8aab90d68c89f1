package com.lanvino.common.util.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Login requests for embedded web pages.
 */
public class HttpAuthUtil {

	/**
	 * A POST of the user's credentials to the carrier's login URL, naming the page to go on to.
	 */
	public static HttpRequestParams getRogersWebViewAuthParams(String url, String postAuthUrl, String userName, String password)
			throws UnsupportedEncodingException {
		String body = "username=" + URLEncoder.encode(userName, "UTF-8")
				+ "&password=" + URLEncoder.encode(password, "UTF-8")
				+ "&targetUrl=" + URLEncoder.encode(url, "UTF-8");
		return new HttpRequestParams(postAuthUrl, body.getBytes("UTF-8"));
	}
}
