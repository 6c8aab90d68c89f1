/*
 * Runs one upload request on a new thread: the caller sets the observer, body file, credentials
 * and user data before sendRequest; run then builds the request from the type, executes it with
 * the HttpClient MdmUtils chooses, and reports once to the observer unless cancel was called.
 * cancel may come from another thread, so the flag and the request are volatile.
 */
package com.lanvino.common.util.http.sendlog;

import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.EHttpOperationType;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.util.EntityUtils;

import java.io.File;

/**
 * One HTTP request of the log upload, run on its own thread. A 2xx answer is a success; any
 * other answer, or no answer, is a failure carrying the status code (0 when there was none).
 */
public class HttpOperation implements Runnable {
	private static final String LOG_TAG = "HttpOperation";

	private final EHttpOperationType mType;
	private final String mUrl;
	private final String mUserAgent;
	private IHttpOperationObserver mObserver;
	private String mUserDataString;
	private File mRequestBodyFile;
	private String mPostUsername;
	private String mPostPassword;
	private volatile boolean mCanceled = false;
	private volatile HttpRequestBase mRequest;

	public HttpOperation(EHttpOperationType type, String url, String userAgent) {
		mType = type;
		mUrl = url;
		mUserAgent = userAgent;
	}

	public void setObserver(IHttpOperationObserver observer) {
		mObserver = observer;
	}

	public String getUserDataString() {
		return mUserDataString;
	}

	public void setUserDataString(String userDataString) {
		mUserDataString = userDataString;
	}

	public void setRequestBodyFile(File file) {
		mRequestBodyFile = file;
	}

	public void setPostUsernameAndPass(String username, String password) {
		mPostUsername = username;
		mPostPassword = password;
	}

	/**
	 * Starts the request; false when it could not be started.
	 */
	public boolean sendRequest() {
		try {
			// The thread is named after the type, for example "HttpOperation-EHttpPut"; if
			// starting it throws a runtime exception, false is returned and nothing runs.
			new Thread(this, "HttpOperation-" + mType).start();
			return true;
		} catch (RuntimeException e) {
			Log.e(LOG_TAG, "sendRequest() - could not start the request", e);
			return false;
		}
	}

	/**
	 * Aborts the request; the observer hears nothing more of it.
	 */
	public void cancel() {
		mCanceled = true;
		// The request is read once into a local so the null check and the abort see the same
		// value; if run has not published it yet, nothing is aborted, but run still checks
		// mCanceled before calling the observer.
		HttpRequestBase request = mRequest;
		if (request != null)
			request.abort();
	}

	private HttpRequestBase createRequest() {
		switch (mType) {
		case EHttpHead:
			return new HttpHead(mUrl);
		case EHttpMakeDir:
			// MKCOL has no stock request class, so an entity-enclosing request overrides
			// getMethod; because it is entity-enclosing, it can also carry the body file.
			return new HttpEntityEnclosingRequestBase() {
				{
					setURI(java.net.URI.create(mUrl));
				}

				@Override
				public String getMethod() {
					return "MKCOL";
				}
			};
		case EHttpPut:
			return new HttpPut(mUrl);
		// EHttpPost4Simplified, the remaining type, gets a POST.
		default:
			return new HttpPost(mUrl);
		}
	}

	@Override
	public void run() {
		// Stays 0 when creating or executing the request throws, so that case reports as a failure
		// with status 0.
		int status = 0;
		String reason;
		try {
			HttpRequestBase request = createRequest();
			if (mUserAgent != null)
				request.setHeader("User-Agent", mUserAgent);
			// A HEAD request ignores the body file; PUT, POST and MKCOL send it as octet-stream.
			if (mRequestBodyFile != null && request instanceof HttpEntityEnclosingRequestBase)
				((HttpEntityEnclosingRequestBase) request).setEntity(new FileEntity(mRequestBodyFile, "application/octet-stream"));
			if (mPostUsername != null)
				request.addHeader(new BasicScheme().authenticate(new UsernamePasswordCredentials(mPostUsername, mPostPassword), request, null));
			// Published just before execute so a concurrent cancel can abort the request while it
			// is in flight.
			mRequest = request;
			HttpClient client = MdmUtils.getAppropriateHttpUtils().getHttpClient();
			HttpResponse response = client.execute(request);
			status = response.getStatusLine().getStatusCode();
			reason = response.getStatusLine().getReasonPhrase();
			// Reads the answer body to its end and closes its stream.
			if (response.getEntity() != null)
				EntityUtils.consume(response.getEntity());
		} catch (Exception e) {
			reason = e.toString();
		}
		if (mCanceled || mObserver == null)
			return;
		// For example, 204 succeeds, while 302, 404 or 0 all fail.
		if (status >= 200 && status < 300) {
			mObserver.OnHttpOperationSucceeded(this);
		} else {
			Log.w(LOG_TAG, mType + " " + mUrl + " failed: " + status + " " + reason);
			mObserver.OnHttpOperationFailed(this, new BriaError(BriaError.EErrorType.EERROR_GENERIC, status, reason));
		}
	}
}
