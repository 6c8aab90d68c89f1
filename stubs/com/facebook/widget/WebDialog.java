/*
 * Stand-in for the Facebook SDK 3.x (not served): the feed dialog. show() stands for the user's
 * answer, which the stand-in service facebook.FacebookServer decides: the story is posted and its
 * post_id returned, or the dialog is cancelled (no post_id) or closed
 * (FacebookOperationCanceledException). Without an open session it fails. The listener is called
 * on the main thread.
 */
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

import facebook.FacebookServer;

public class WebDialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class FeedDialogBuilder {
		private final Session mSession;
		private final Bundle mParameters;
		private OnCompleteListener mListener;

		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			mSession = session;
			mParameters = parameters;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			mListener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(mSession, mParameters, mListener);
		}
	}

	private final Session mSession;
	private final Bundle mParameters;
	private final OnCompleteListener mListener;

	private WebDialog(Session session, Bundle parameters, OnCompleteListener listener) {
		mSession = session;
		mParameters = parameters;
		mListener = listener;
	}

	public void show() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Bundle values = new Bundle();
				FacebookException error = null;
				if (mSession == null || !mSession.isOpened()) {
					error = new FacebookException("no open session");
				} else if (FacebookServer.dialogAnswer() == FacebookServer.DialogAnswer.CLOSE) {
					error = new FacebookOperationCanceledException("closed");
				} else if (FacebookServer.dialogAnswer() == FacebookServer.DialogAnswer.POST) {
					values.putString("post_id", FacebookServer.post(mParameters));
				}
				if (mListener != null)
					mListener.onComplete(values, error);
			}
		});
	}
}
