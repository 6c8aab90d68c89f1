/*
 * Stand-in for the Facebook SDK 3.x (not served): a login session with the stand-in service
 * facebook.FacebookServer. openForRead opens the session when the service grants the login
 * (FacebookServer.signIn) and closes it as failed otherwise; the callback runs on the main thread,
 * as the SDK's does.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import facebook.FacebookServer;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback mCallback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setDefaultAudience(SessionDefaultAudience audience) {
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior behavior) {
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}
	}

	public static class Builder {
		public Builder(Context context) {
		}

		public Session build() {
			return new Session();
		}
	}

	private static Session sActiveSession;
	private SessionState mState = SessionState.CREATED;
	private String mUser;

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public void openForRead(final OpenRequest request) {
		mState = SessionState.OPENING;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mUser = FacebookServer.user();
				Exception error = null;
				if (mUser != null) {
					mState = SessionState.OPENED;
				} else {
					mState = SessionState.CLOSED_LOGIN_FAILED;
					error = new FacebookOperationCanceledException("login refused");
				}
				if (request.mCallback != null)
					request.mCallback.call(Session.this, mState, error);
			}
		});
	}

	/**
	 * The sign-in activity's answer. This stand-in signs in without one, so there is none to take.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public boolean isOpened() {
		return mState.isOpened();
	}

	public void closeAndClearTokenInformation() {
		mUser = null;
		close();
	}

	public void close() {
		mState = SessionState.CLOSED;
	}
}
