/*
 * Stand-in for Google Play services (not served): a client of the Cast API. connect() reaches
 * the receiver device named in the Cast options (stand-in cast.CastReceiver) and reports on the
 * main thread: connected when the device is present, failed otherwise.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.common.ConnectionResult;

import cast.CastReceiver;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(android.os.Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private Cast.CastOptions mCastOptions;
		private ConnectionCallbacks mCallbacks;
		private OnConnectionFailedListener mFailedListener;

		public Builder(Context context) {
		}

		public <O> Builder addApi(Api<O> api, O options) {
			if (options instanceof Cast.CastOptions)
				mCastOptions = (Cast.CastOptions) options;
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mCallbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			mFailedListener = listener;
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	private final Builder mBuilder;
	private volatile boolean mConnected;

	private GoogleApiClient(Builder builder) {
		mBuilder = builder;
	}

	public Cast.CastOptions getCastOptions() {
		return mBuilder.mCastOptions;
	}

	/** The receiver this client talks to, or null. */
	public CastReceiver getReceiver() {
		Cast.CastOptions options = mBuilder.mCastOptions;
		return options == null ? null : CastReceiver.find(options.getCastDevice().getDeviceId());
	}

	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (getReceiver() != null) {
					mConnected = true;
					if (mBuilder.mCallbacks != null)
						mBuilder.mCallbacks.onConnected(null);
				} else if (mBuilder.mFailedListener != null) {
					mBuilder.mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR));
				}
			}
		});
	}

	public boolean isConnected() {
		return mConnected;
	}

	public void disconnect() {
		mConnected = false;
	}
}
