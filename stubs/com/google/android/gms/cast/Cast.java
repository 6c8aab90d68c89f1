/*
 * Stand-in for Google Play services' Cast API (not served): launching the receiver application
 * on the device (stand-in cast.CastReceiver), exchanging messages with it on a namespace, and
 * stopping it. Results and the receiver's messages arrive on the main thread.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

import cast.CastReceiver;

public final class Cast {
	/** The status of a request the device could not serve. */
	public static final int STATUS_FAILED = 2100;

	public static final Api<CastOptions> API = new Api<CastOptions>("Cast.API");

	public static final CastApi CastApi = new CastApi();

	public static abstract class Listener {
		public void onApplicationStatusChanged() {
		}

		public void onApplicationDisconnected(int statusCode) {
		}
	}

	public interface MessageReceivedCallback {
		void onMessageReceived(CastDevice castDevice, String namespace, String message);
	}

	public interface ApplicationConnectionResult extends Result {
		ApplicationMetadata getApplicationMetadata();
		String getApplicationStatus();
		String getSessionId();
		boolean getWasLaunched();
	}

	public static final class CastOptions {
		private final CastDevice mCastDevice;
		private final Listener mListener;

		private CastOptions(CastDevice castDevice, Listener listener) {
			mCastDevice = castDevice;
			mListener = listener;
		}

		public CastDevice getCastDevice() {
			return mCastDevice;
		}

		public Listener getListener() {
			return mListener;
		}

		public static Builder builder(CastDevice castDevice, Listener listener) {
			return new Builder(castDevice, listener);
		}

		public static final class Builder {
			private final CastDevice mCastDevice;
			private final Listener mListener;

			private Builder(CastDevice castDevice, Listener listener) {
				mCastDevice = castDevice;
				mListener = listener;
			}

			public CastOptions build() {
				return new CastOptions(mCastDevice, mListener);
			}
		}
	}

	public static final class CastApi {
		private CastApi() {
		}

		private static CastReceiver receiverOf(GoogleApiClient client) throws IOException {
			CastReceiver receiver = client.isConnected() ? client.getReceiver() : null;
			if (receiver == null)
				throw new IOException("not connected");
			return receiver;
		}

		public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, final String applicationId, boolean relaunchIfRunning) {
			CastReceiver receiver = client.isConnected() ? client.getReceiver() : null;
			final String sessionId = receiver == null ? null : receiver.launch(applicationId, client.getCastOptions().getListener());
			final Status status = new Status(sessionId != null ? 0 : STATUS_FAILED);
			final String name = receiver == null ? null : receiver.getApplicationName();
			return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
				@Override
				public Status getStatus() {
					return status;
				}

				@Override
				public ApplicationMetadata getApplicationMetadata() {
					return sessionId == null ? null : new ApplicationMetadata(applicationId, name);
				}

				@Override
				public String getApplicationStatus() {
					// A fixed text in this stub, whereas Play services gives the status text that
					// the receiver application reports.
					return sessionId == null ? null : "running";
				}

				@Override
				public String getSessionId() {
					return sessionId;
				}

				// True after any successful launch, even when relaunchIfRunning was false and the
				// application was already running. In Play services this tells whether the
				// application was newly launched rather than joined.
				@Override
				public boolean getWasLaunched() {
					return sessionId != null;
				}
			});
		}

		public PendingResult<Status> stopApplication(GoogleApiClient client) {
			CastReceiver receiver = client.isConnected() ? client.getReceiver() : null;
			boolean stopped = receiver != null && receiver.stop();
			return new PendingResult<Status>(new Status(stopped ? 0 : STATUS_FAILED));
		}

		public PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) throws IOException {
			return new PendingResult<Status>(new Status(receiverOf(client).receive(namespace, message) ? 0 : STATUS_FAILED));
		}

		public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callback) throws IOException {
			receiverOf(client).setSender(namespace, callback);
		}

		public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
			receiverOf(client).setSender(namespace, null);
		}
	}
}
