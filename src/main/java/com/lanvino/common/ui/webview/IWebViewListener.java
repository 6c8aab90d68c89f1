package com.lanvino.common.ui.webview;

import com.lanvino.common.util.http.HttpRequestParams;

/**
 * Listener of an embedded web page: loading progress, start, end and failure of a page,
 * redirects, the page's login and which URLs it leaves to the listener.
 */
public interface IWebViewListener {
	void onPageLoadProgress(int progress);

	void onPageStarted(String url);

	void onPageFinished(String url, String title);

	/** Returns true when the listener handled the error itself. */
	boolean onPageError();

	void onRedirect(String url);

	/** The request that logs in before the page is shown, or null to load it plainly. */
	HttpRequestParams handleHTTPAuth(String url);

	/** Returns true when the listener takes the URL instead of the page. */
	boolean shouldOverrideUrlLoading(String url);
}
