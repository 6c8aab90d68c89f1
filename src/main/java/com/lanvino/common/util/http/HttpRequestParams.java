package com.lanvino.common.util.http;

/**
 * A request to send: its URL and, for a POST, its form-encoded body (null for a GET).
 */
public class HttpRequestParams {
	private final String mUrl;
	private final byte[] mPostData;

	public HttpRequestParams(String url, byte[] postData) {
		mUrl = url;
		mPostData = postData;
	}

	public String getUrl() {
		return mUrl;
	}

	public byte[] getPostData() {
		return mPostData;
	}
}
