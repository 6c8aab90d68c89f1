/*
 * JavaScript is enabled on construction, and a WebViewClient and a WebChromeClient forward page
 * start, page finish with the view's title, main-frame errors, redirects and progress to the
 * listener, each skipped while none is set. refreshUrl asks the listener for an HttpRequestParams
 * first and posts its data to its URL, or loads the given URL plainly.
 */
package com.lanvino.common.ui.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.lanvino.common.controller.IController;
import com.lanvino.common.util.http.HttpRequestParams;

/**
 * Embedded web page that reports its loading to an IWebViewListener and lets the listener log in
 * (an authentication POST) before a page is loaded.
 */
public class WebView extends android.webkit.WebView {
	private IWebViewListener mListener;
	private IController mController;
	private String mPageTitle;

	public WebView(Context context) {
		super(context);
		init();
	}

	public WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Both constructors run init, so a view inflated from a layout gets the same clients and
		// settings as one built in code.
		init();
	}

	private void init() {
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
				if (mListener != null)
					mListener.onPageStarted(url);
			}

			@Override
			public void onPageFinished(android.webkit.WebView view, String url) {
				if (mListener != null)
					mListener.onPageFinished(url, view.getTitle());
			}

			@Override
			public void onReceivedError(android.webkit.WebView view, WebResourceRequest request, WebResourceError error) {
				// Only a main-frame failure reaches the listener, so a subresource that fails to
				// load, such as an image, does not count as a page error.
				if (mListener != null && request.isForMainFrame())
					mListener.onPageError();
			}

			@Override
			public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
				// With no listener the view loads the URL itself; a listener that claims the URL
				// stops the load, otherwise it is told of the redirect and the view goes on
				// loading.
				if (mListener == null)
					return false;
				if (mListener.shouldOverrideUrlLoading(url))
					return true;
				mListener.onRedirect(url);
				return false;
			}
		});
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(android.webkit.WebView view, int newProgress) {
				if (mListener != null)
					mListener.onPageLoadProgress(newProgress);
			}
		});
	}

	public void setController(IController controller) {
		mController = controller;
	}

	public IController getController() {
		return mController;
	}

	/** The title shown for the page while it has none of its own. */
	public void setPageTitle(String title) {
		mPageTitle = title;
	}

	public String getPageTitle() {
		return mPageTitle;
	}

	public void setWebViewListener(IWebViewListener listener) {
		mListener = listener;
	}

	/**
	 * Loads the URL, first posting the listener's login request when it gives one.
	 */
	public void refreshUrl(String url) {
		// With no listener, or a null answer, the URL loads as a plain GET; otherwise the post
		// goes to auth's own URL, which may differ from url.
		HttpRequestParams auth = (mListener != null) ? mListener.handleHTTPAuth(url) : null;
		if (auth != null)
			postUrl(auth.getUrl(), auth.getPostData());
		else
			loadUrl(url);
	}
}
